/*
 * Shows Stalker records in a RecyclerView, each row with a photo, names and a label chosen by
 * type, and passes taps on the photo or button to the StalkerListener. The adapter keeps no copy
 * of the data: it clears and refills the ArrayList given to its constructor. Real names and a
 * sharp photo appear only when the premium or dummy flag is set; otherwise the photo is blurred
 * and the names are masked.
 */
package com.veltetra.insapp.ui.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.veltetra.insapp.R
import com.veltetra.insapp.model.Stalker
import com.veltetra.insapp.ui.listener.StalkerListener
import jp.wasabeef.glide.transformations.BlurTransformation
import kotlinx.android.synthetic.main.item_stalker_layout.view.*

class StalkerAdapter(
    private val list: ArrayList<Stalker>,
    private val listener: StalkerListener
) : RecyclerView.Adapter<StalkerAdapter.StalkerViewHolder>() {
    // Changed only through update or updatePremium, and each of them rebinds every row.
    private var isPremium : Boolean = false
    private var isDummy : Boolean = false

    class StalkerViewHolder(var view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StalkerViewHolder {
        return StalkerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_stalker_layout,parent,false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: StalkerViewHolder, position: Int) {
        // Either flag reveals the identity, so dummy data shows unmasked even without premium.
        if(isPremium || isDummy){
            Glide.with(holder.view.context).load(list[position].profilePhotoUrl)
                .into(holder.view.imgProfileItem)
            holder.view.txtFullNameItem.text = list[position].fullName
            holder.view.txtUserNameItem.text = "@${list[position].userName}"
        } else {
            // Hide the stalker's identity for non-premium users
            Glide.with(holder.view.context).load(list[position].profilePhotoUrl)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(25,2)))
                .into(holder.view.imgProfileItem)
            // Fixed masks replace the name and handle, and the photo above is blurred with radius
            // 25 and sampling 2.
            holder.view.txtFullNameItem.text = "****** *****"
            holder.view.txtUserNameItem.text = "@********"
        }

        // Only types 0, 1 and 2 set the label and colour; any other value leaves the button as it
        // was.
        when(list[position].type){
            0 -> {
                holder.view.btnActionItem.text = holder.view.context.getString(R.string.friend)
                holder.view.btnActionItem.setTextColor(ContextCompat.getColor(holder.view.context,R.color.colorAccent))
            }
            1 -> {
                holder.view.btnActionItem.text = holder.view.context.getString(R.string.secret_stalker)
                holder.view.btnActionItem.setTextColor(ContextCompat.getColor(holder.view.context,R.color.hasPremium))
            }
            2 -> {
                holder.view.btnActionItem.text = holder.view.context.getString(R.string.fan)
                holder.view.btnActionItem.setTextColor(ContextCompat.getColor(holder.view.context,R.color.colorPrimary))
            }
        }

        // Both listeners capture the position from this bind and report the item at that index
        // when tapped.
        holder.view.imgProfileItem.setOnClickListener {
            listener.onClickButton(list[position])
        }

        holder.view.btnActionItem.setOnClickListener {
            listener.onClickButton(list[position])
        }
    }

    // Sets both flags before it replaces the contents in place; notifyDataSetChanged then rebinds
    // every row with the new flags.
    fun update(newList: List<Stalker>,isPremium: Boolean, isDummy: Boolean) {
        this.isPremium = isPremium
        this.isDummy = isDummy
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    // Changes only the premium flag and keeps the list and dummy flag, then rebinds all rows so
    // the masking updates at once.
    fun updatePremium(isPremium: Boolean) {
        this.isPremium = isPremium
        notifyDataSetChanged()
    }

}
