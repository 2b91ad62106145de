/*
 * Shows one help-center question: onCreate reads a serialized Question from the launching intent's
 * "question" extra, sets up a toolbar whose back control finishes the activity, then fills the
 * title, date and answer text views from that question.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Question

class QuestionDetailActivity : BaseActivity() {

    private val tag = "QuestionDetailActivity"
    private lateinit var question: Question

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_detail)
        setStatusBarLightMode(this)
        // The caller must put a Question under "question"; if the extra is missing or of another
        // type, this cast throws and the activity never shows.
        question = intent.getSerializableExtra("question") as Question
        initToolBar()
        // initView must come after question is assigned here, since reading an unset lateinit
        // throws.
        initView()
    }

    private fun initToolBar() {
        val toolBar: Toolbar = findViewById(R.id.tool_bar)
        toolBar.title = ""
        val title: TextView = findViewById(R.id.tv_title)
        title.setText(R.string.help_center)
        val goBack: FrameLayout = findViewById(R.id.fl_back)
        goBack.setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    private fun initView() {
        val questionTitle = findViewById<TextView>(R.id.tv_question_title)
        questionTitle.setText(question.question)

        val updateTime = findViewById<TextView>(R.id.tv_date)
        updateTime.setText(question.updateTime)

        val answer = findViewById<TextView>(R.id.tv_context)
        answer.setText(question.answer)
    }
}
