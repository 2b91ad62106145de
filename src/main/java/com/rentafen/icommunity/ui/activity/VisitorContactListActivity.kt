/*
 * Lists the contacts invited from the house given in the "houseId" extra, fetched once in onCreate
 * through VisitorServer. The reply is posted to the main thread and copied into contactList, the
 * list the adapter binds from, and the empty placeholder shows when that list has no rows. Tapping
 * a row returns that contact under "visitorContact" with result code 7001 and closes the screen.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.VisitorContact
import com.rentafen.icommunity.biz.server.VisitorServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.android.synthetic.main.activity_visitor_contact_list.*
import kotlinx.android.synthetic.main.item_visitor_contact.view.*

/**
 * 常用访客：列出该房屋邀请过的访客，选中后以结果码 7001 返回 "visitorContact"
 */
class VisitorContactListActivity : BaseActivity() {

    // Backing list shared with the adapter; onBindView reads rows from it by position, so it must
    // be refilled before the adapter is refreshed.
    private val contactList by lazy { ArrayList<VisitorContact>() }
    private val visitorServer by lazy { VisitorServer() }
    private lateinit var adapter: UniversalAdapter<VisitorContact>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor_contact_list)
        setStatusBarLightMode(this)
        tool_bar.title = ""
        tv_title.setText(R.string.visitor_contact_list)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)

        adapter = UniversalAdapter(contactList, R.layout.item_visitor_contact, object : UniversalAdapter.OnBindViewListener<VisitorContact> {
            override fun onBindView(viewHolder: UniversalAdapter<VisitorContact>.ViewHolder, position: Int) {
                // Read from contactList, which the response handler keeps in step with what the
                // adapter was given.
                val contact = contactList[position]
                viewHolder.itemView.tv_contact_name.text = contact.userName
                viewHolder.itemView.tv_contact_phone.text = contact.telphone
                viewHolder.itemView.setOnClickListener {
                    // A custom result code instead of RESULT_OK, so the caller must compare the
                    // result against 7001.
                    setResult(7001, Intent().putExtra("visitorContact", contact))
                    finish()
                }
            }
        })
        rv_contact_list.layoutManager = LinearLayoutManager(this)
        rv_contact_list.adapter = adapter

        visitorServer.initContext(this)
        // A missing houseId becomes an empty string, and the request is still sent with it.
        visitorServer.sendFindInvitedByHouseIdRequest(intent.getStringExtra("houseId") ?: "", object : VisitorServer.OnFindInvitedByHouseIdListener {
            override fun response(code: String, message: String, visitorContactList: MutableList<VisitorContact>) {
                // Posts to the main looper so that the list and views are touched on the UI
                // thread, whatever thread the reply arrives on.
                Handler(Looper.getMainLooper()).post {
                    // A code of "0" or the text "null" counts as failure: the server message is
                    // toasted and the list and placeholder are left as they were.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@VisitorContactListActivity, message)
                        return@post
                    }
                    // clear followed by addAll replaces the rows rather than appending them, so a
                    // repeated reply cannot duplicate contacts.
                    contactList.clear()
                    contactList.addAll(visitorContactList)
                    adapter.refresh(contactList)
                    // For example, an empty visitorContactList leaves size 0, so the fl_data_empty
                    // placeholder becomes visible.
                    fl_data_empty.visibility = if (contactList.size == 0) View.VISIBLE else View.GONE
                }
            }
        })
    }
}
