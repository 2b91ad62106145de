/*
 * Keeps the results in mQuestionList, which the adapter shows. An editor action on et_search hides
 * the keyboard and calls search. The response then replaces the list contents on the main looper
 * and refreshes the adapter. The server is given the activity before the adapter is built or any
 * search is sent.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Question
import com.rentafen.icommunity.biz.server.HelpServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.KeyboardUtil
import kotlinx.android.synthetic.main.activity_help_search.*
import kotlinx.android.synthetic.main.item_question.view.*

/**
 * Searches the help questions for the text entered, when the keyboard's search key is pressed; a
 * row opens its answer
 */
class HelpSearchActivity : BaseActivity() {

    private val mHelpServer by lazy { HelpServer() }
    // This is the one list the adapter is built on, and it is cleared and refilled in place, never
    // replaced, so positions in onBindView index the rows shown.
    private val mQuestionList = ArrayList<Question>()
    private lateinit var mUniversalAdapter: UniversalAdapter<Question>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_search)
        setStatusBarLightMode(this)
        mHelpServer.initContext(this)
        mUniversalAdapter = UniversalAdapter(mQuestionList, R.layout.item_question, object : UniversalAdapter.OnBindViewListener<Question> {
            override fun onBindView(viewHolder: UniversalAdapter<Question>.ViewHolder, position: Int) {
                val question = mQuestionList[position]
                viewHolder.itemView.tv_title.text = question.question
                viewHolder.itemView.rl_root.setOnClickListener {
                    startActivity(Intent(this@HelpSearchActivity, QuestionDetailActivity::class.java).putExtra("question", question))
                }
            }
        })
        rv_question_list.layoutManager = LinearLayoutManager(this)
        rv_question_list.adapter = mUniversalAdapter
        tv_cancel.setOnClickListener { finish() }
        // The listener ignores the action id, so any editor action starts a search, and an empty
        // field sends an empty query; returning true consumes the event.
        et_search.setOnEditorActionListener { v, _, _ ->
            KeyboardUtil.hideKeyboard(this, v)
            search(v.text.toString().trim())
            true
        }
    }

    private fun search(question: String) {
        mHelpServer.sendGetHelpListRequest(question, 1, 10, object : HelpServer.OnGetHelpListListener {
            // The code and message are not checked, so the list from any response replaces the
            // current results.
            override fun response(code: String, message: String, questionList: List<Question>) {
                // Posted to the main looper so that the list and the adapter change together on
                // the UI thread, whatever thread the callback runs on.
                Handler(Looper.getMainLooper()).post {
                    mQuestionList.clear()
                    mQuestionList.addAll(questionList)
                    mUniversalAdapter.refresh(mQuestionList)
                }
            }
        })
    }
}
