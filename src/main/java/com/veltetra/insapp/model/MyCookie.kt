/*
 * Mutable holder for named cookie values, each defaulting to an empty string until assigned.
 */
package com.veltetra.insapp.model

class MyCookie {
    var ig_did: String = ""
    var mid: String = ""
    var csrftoken: String = ""
    var ds_user_id: String = ""
    var sessionid: String = ""
    var shbid: String = ""
    var shbts: String = ""
    var rur: String = ""
    var urlgen: String = ""
}
