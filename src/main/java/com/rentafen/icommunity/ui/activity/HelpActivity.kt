/*
 * Shows the help centre's questions from HelpServer, opens a detail screen for a tapped question,
 * and logs an analytics event before opening the search screen. The order in onCreate matters:
 * initData creates mQuestionList and sends the request, initView builds the adapter over that
 * list, and initRecyclerView attaches the adapter. The reply is posted to the main looper, and
 * onCreate itself runs on the main thread, so the posted update runs only after onCreate returns
 * and the adapter exists.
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
import com.rentafen.icommunity.util.DensityUtil
import com.umeng.analytics.MobclickAgent
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration
import kotlinx.android.synthetic.main.activity_help.*
import kotlinx.android.synthetic.main.item_question.view.*

//帮助中心
class HelpActivity : BaseActivity() {
    private val TAG = "HelpActivity"

    private val mHelpServer: HelpServer by lazy {
        HelpServer()
    }

    // Created in initData and shared by the row binding and the reply handler; both casts to
    // ArrayList depend on it being created as an ArrayList.
    private lateinit var mQuestionList: MutableList<Question>
    private lateinit var mUniversalAdapter:UniversalAdapter<Question>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setStatusBarLightMode(this)
        initToolBar()
        initListener()
        initData()
        initView()
        initRecyclerView()
    }

    private fun initListener() {
        ll_search.setOnClickListener {
           //友盟统计
            MobclickAgent.onEvent(this@HelpActivity,"nj_search_help")
            startActivity(Intent(this@HelpActivity,HelpSearchActivity::class.java))
        }

    }

    private fun initView() {
        val bindViewListener = object : UniversalAdapter.OnBindViewListener<Question> {
            override fun onBindView(viewHolder: UniversalAdapter<Question>.ViewHolder, pos: Int) {
                // pos indexes mQuestionList directly, so the adapter's data and this list must
                // hold the same items in the same order, and refresh is called with this same
                // list.
                val nowQuestion = mQuestionList[pos]
                viewHolder.itemView.tv_title.text = nowQuestion.question
                viewHolder.itemView.rl_root.setOnClickListener {
                    var intent = Intent(this@HelpActivity, QuestionDetailActivity::class.java)
                    // The whole Question object goes into the extra, which that putExtra overload
                    // allows only for Serializable or Parcelable values.
                    intent.putExtra("question", nowQuestion)
                    startActivity(intent)
                }
            }

        }
        mUniversalAdapter = UniversalAdapter(mQuestionList as ArrayList<Question>,R.layout.item_question,bindViewListener)
    }

    private fun initToolBar()
    {
        tool_bar.setTitle("")
        tv_title.setText(R.string.help_center)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
    }


    private fun initRecyclerView() {
        mHelpServer.initContext(this)

        rv_question_list.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )

        // Draws 0.5dp dividers in line_color between rows, converted to pixels for the screen's
        // density.
        val dividerItemDecoration = DefaultItemDecoration(
            this@HelpActivity.resources.getColor(R.color.line_color),
            -1,
            DensityUtil.dip2px(this, 0.5f)
        )
        rv_question_list.addItemDecoration(dividerItemDecoration)

        rv_question_list.adapter = mUniversalAdapter
    }

    private fun initData(){
        mQuestionList = ArrayList()

        // Requests page 1 with a size of 10 and an empty first argument; no later page is
        // requested anywhere on this screen.
        mHelpServer.sendGetHelpListRequest("", 1, 10,
            object : HelpServer.OnGetHelpListListener {
                override fun response(code: String, message: String, questionList: List<Question>) {
                    // Deferring to the main looper also makes sure mUniversalAdapter, assigned
                    // later in initView, is set by the time this block runs; because items are
                    // appended, a second reply would add duplicates.
                    Handler(Looper.getMainLooper()).post {
                        mQuestionList.addAll(questionList)
                        mUniversalAdapter.refresh(mQuestionList as ArrayList<Question>)
                    }
                }

            })
    }

}
