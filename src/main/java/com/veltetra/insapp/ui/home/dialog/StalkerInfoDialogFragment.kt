/*
 * Shows one stalker's details in a centred dialog: profile photo, name, a sentence chosen by type
 * and, for type 2, a rounded post photo. newInstance packs the stalker, the optional post and a
 * fallback photo URL into the arguments. Lazy properties read these back on first use in
 * onViewCreated. onStart sizes and dims the window and sets the shared showing flag, and onDestroy
 * clears it again.
 */
package com.veltetra.insapp.ui.home.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.veltetra.insapp.R
import com.veltetra.insapp.model.Stalker
import com.veltetra.insapp.model.response.Post
import de.hdodenhof.circleimageview.CircleImageView

class StalkerInfoDialogFragment : DialogFragment() {
    /**
     * Keys must match those in newInstance; a missing arguments bundle yields null, not an error.
     */
    private val stalker : Stalker? by lazy(LazyThreadSafetyMode.NONE) { arguments?.getParcelable<Stalker>("stalker") }
    private val post: Post? by lazy(LazyThreadSafetyMode.NONE) { arguments?.getParcelable<Post>("post") }
    private val defaultPhotoUrl: String? by lazy(LazyThreadSafetyMode.NONE) { arguments?.getString("defaultPhotoUrl") }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_stalker_info, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style is set before super.onCreateDialog so that the dialog is built with the
        // opening animation style.
        setStyle(STYLE_NORMAL, R.style.DialogOpeningAnimation)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        val width = requireActivity().resources.displayMetrics.widthPixels

        val windowParams = dialog?.window?.attributes
        windowParams?.gravity = Gravity.CENTER
        windowParams?.dimAmount = 0.6f
        // FLAG_DIM_BEHIND is needed for dimAmount 0.6 to darken what lies behind the dialog; the
        // next line writes the changed attributes back.
        windowParams?.let { it.flags = it.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND }
        dialog?.window?.attributes = windowParams

        // Width is 90% of the screen: 1080 px gives (1080*0.9).toInt() = 972 px. Height wraps the
        // content.
        dialog?.window?.setLayout((width*0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(true)

        showing = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only type 2 shows a post image, which is the post's first image when a post was passed
        // and defaultPhotoUrl otherwise; other types hide the view.
        if(stalker?.type == 2){
            if(post != null){
                // A missing URL falls back to a fixed string, so Glide always gets a non-null
                // model; RoundedCorners(60) uses a 60 px radius.
                Glide.with(this).load(post?.imageResponse?.images?.firstOrNull()?.url?:"https://")
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(60)))
                    .into(view.findViewById<ImageView>(R.id.imageViewPostPhoto))
            } else {
                Glide.with(this).load(defaultPhotoUrl?:"https://")
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(60)))
                    .into(view.findViewById<ImageView>(R.id.imageViewPostPhoto))
            }
        } else {
            requireView().findViewById<ImageView>(R.id.imageViewPostPhoto).visibility = View.GONE
        }

        Glide.with(this).load(stalker?.profilePhotoUrl?:"https").into(requireView().findViewById<CircleImageView>(R.id.imageViewProfilePhoto))

        requireView().findViewById<TextView>(R.id.textViewName).text = stalker?.fullName?:""

        // A null stalker or an unknown type leaves the text empty.
        requireView().findViewById<TextView>(R.id.textViewStalkerLog).text = when(stalker?.type){
            0 -> {
                getString(R.string.viewed_your_profile)
            }
            1 -> {
                getString(R.string.stalked_your_profile)
            }
            2 -> {
                getString(R.string.viewed_your_photo)
            }
            else -> ""
        }

        requireView().findViewById<Button>(R.id.btnOkInfo).setOnClickListener {
            dialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cleared in onDestroy, so the flag stays true until the fragment is destroyed, not just
        // stopped.
        showing = false
    }


    companion object {
        var showing = false

        /**
         * post and defaultPhotoUrl may be null; Stalker and Post are stored as Parcelables.
         */
        fun newInstance(stalker: Stalker, post: Post?, defaultPhotoUrl: String?): StalkerInfoDialogFragment {
            return StalkerInfoDialogFragment().apply {
                arguments = bundleOf(
                    "stalker" to stalker,
                    "post" to post,
                    "defaultPhotoUrl" to defaultPhotoUrl
                )
            }
        }
    }
}
