/*
 * Lets a user file a repair request by choosing a house and a repair type, typing a description
 * and attaching up to three photos. On create it sets up Fresco, asks the servers for the user's
 * houses and the repair types, and preselects the application's current house if it has one.
 * Photos come from an album pick or a camera activity through onActivityResult, which fills the
 * trailing empty entry of mImgUrlList; the grid adapter draws that entry as an add button.
 * Submitting starts a HandlerThread whose UploadHandler encodes each photo as Base64, pads the
 * list to three entries and sends one insert request. The reply is posted back to the main thread,
 * which then opens the success screen or shows the server message.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.InsertRepairInfoParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.RepairType
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.RepairServer
import com.rentafen.icommunity.ui.dialog.PhotoSourceDialog
import com.rentafen.icommunity.ui.dialog.HouseSelectDialog
import com.rentafen.icommunity.ui.dialog.RepairPublicTypeDialog
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.CommunityGuard
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.FileUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

//提交报修
class RepairPublicActivity : BaseActivity() {
    private val TAG = "RepairPublicActivity"
    //底部弹窗选择部分【图库，拍照】
    private lateinit var mChoosePhotoDialog: PhotoSourceDialog
    /**
     * Caps the photo slots: a new empty add slot is appended to mImgUrlList only while its size is
     * below this value.
     */
    private val MAX_SIZE = 3
    /**
     * UploadHandler acts only on messages with this what value and ignores every other one.
     */
    private val MSG_WHAT = 888


    /**
     * Both selections must be non-null before submit goes on, because UploadHandler dereferences
     * them with !!.
     */
    private var mSelectedRepairType : RepairType? = null
    private var mSelectedHouse : House? = null
    private val mHouseServer: HouseServer by lazy { HouseServer() }

    /**
     * checkIsBound treats this list as unbound while it is null or empty, so the house dialog
     * opens only after a successful house response fills it.
     */
    private var mHouseList: ArrayList<House>? = null
    /**
     * Stays "0" until a house is chosen or preselected, and is sent unchanged as the house id of
     * the request.
     */
    private var mSelectedHouseId = "0"

    /**
     * Photo file paths in the order they were added, with "" marking the add slot. For example,
     * after one photo the list is ["p1", ""], and after three it is ["p1","p2","p3"] with no empty
     * slot.
     */
    private val mImgUrlList: ArrayList<String> by lazy { ArrayList<String>() }

    private val mRepairServer: RepairServer by lazy { RepairServer() }

    /**
     * Passed to RepairPublicTypeDialog by reference, so types that arrive after creation show up
     * the next time the dialog opens.
     */
    private val mRepairTypeList: ArrayList<RepairType> by lazy{ArrayList<RepairType>()}

    /**
     * A new thread and handler are created on each submit click; onDestroy clears the pending
     * messages and stops the thread.
     */
    private var mUploadHandler: UploadHandler? = null
    private var mUploadHandlerThread: HandlerThread? = null

    private val mSelectPhotoAdapter: SelectPhotoAdapter by lazy{ SelectPhotoAdapter() }

    private fun initData() {
        mHouseServer.initContext(this@RepairPublicActivity)

        mRepairServer.initContext(this)

        mHouseList = ArrayList<House>()

        // The reply is posted to the main looper, so mHouseList is changed on the same thread that
        // reads it in the click handlers.
        mHouseServer.sendFindUserHouseByTypeRequest("5", object : HouseServer.OnFindUserHouseByTypeListener {
            override fun response(responseCode: String, message: String, houseList: MutableList<House>?) {
                Handler(Looper.getMainLooper()).post(object: Runnable {
                    override fun run() {
                        // Any response code other than "0" or the text "null" counts as success
                        // and replaces the list contents. Those two codes show the server message
                        // instead.
                        if(!(responseCode=="0"|| responseCode=="null")) {
                            if(houseList!=null) {
                                mHouseList!!.clear()
                                mHouseList!!.addAll(houseList)
                            }
                            return
                        }

                        ToastUtil.show(this@RepairPublicActivity, message)
                    }
                })
            }
        })

        //    请求报修类型列表
        mRepairServer.sendGetRepairTypeListRequest(object : RepairServer.OnGetRepairTypeListener {
            // Replaces the contents in place instead of the reference, so the list already handed
            // to a dialog stays the same object.
            override fun response(responseCode: String, message: String, repairTypeList: MutableList<RepairType>) {
                mRepairTypeList.clear()
                mRepairTypeList.addAll(repairTypeList)
            }
        })
    }

    /**
     * 动态申请读取文件的权限(获得图库)
     *
     */
    @AfterPermissionGranted(1001)
    private fun requestAlbumPermission() {
        // When permission is missing, EasyPermissions asks for it with code 1001. Because of
        // @AfterPermissionGranted(1001), this method runs again once all three are granted, and
        // openAlbum then goes ahead.
        var perm = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perm)) {
            openAlbum()
        } else {
            EasyPermissions.requestPermissions(this, resources.getString(R.string.hint_album_require_permission), 1001, *perm)
        }
    }

    /**
     * 动态申请读取文件的权限(拍照)
     *
     */
    @AfterPermissionGranted(1000)
    private fun requestTakePhotoPermission() {
        // Same flow as requestAlbumPermission, with code 1000, so takePhoto runs after the grant.
        var perm = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perm)) {
            takePhoto()
        } else {
            EasyPermissions.requestPermissions(this, resources.getString(R.string.hint_take_photo_require_permission), 1000, *perm)
        }
    }

    /**
     * 获得返回值
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var imgPath: String? = ""
        //  拍照
        if (requestCode == 1003) {
            // Code 1003 is the PhotoManageActivity result, which carries the saved path under
            // "url". With no data or no extra the method returns without changing the list.
            imgPath = data?.getStringExtra("url") ?: return
        } else if (requestCode == 1004) {
//    打开图库
            if (data == null) {
                return
            }

            // Code 1004 is the album pick; the content Uri is turned into a file path so that
            // BitmapFactory can decode it later.
            imgPath = FileUtil.getUrlFromUri(this@RepairPublicActivity, data.data)
        }

        // Writes the path into the trailing add slot, which initView and the delete handler keep
        // at the end of the list.
        mImgUrlList.set(mImgUrlList.size - 1, imgPath!!)

        mSelectPhotoAdapter.notifyDataSetChanged()
        // Adds a fresh add slot only while below MAX_SIZE. Example: [""] becomes ["p1"], and since
        // 1 < 3 it becomes ["p1",""]. After the third photo the size is 3, so no slot is added.
        if (mImgUrlList.size < MAX_SIZE) {
            mImgUrlList.add("")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco has to be set up before any SimpleDraweeView is inflated.
        initFresco()
        setContentView(R.layout.activity_repair_public)
        //    适配沉浸式状态栏
        setStatusBarLightMode(this)

        initToolBar()
        initData()
        // initView must come before the grid and listeners: it seeds the first add slot and
        // creates mChoosePhotoDialog, which the adapter's click handler uses.
        initView()
        initGridView()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any upload message still queued. quitSafely lets the looper finish messages
        // already due and then stops the thread.
        mUploadHandler?.removeCallbacksAndMessages(null)
        mUploadHandlerThread?.quitSafely()
        DialogUtil.dismiss()
        System.gc()
    }

    /**
     * 初始化Fresco
     */
    private fun initFresco() {
        // Downsampling and RGB_565, which uses two bytes per pixel instead of four for ARGB_8888,
        // cut bitmap memory for the photo grid.
        val config = ImagePipelineConfig.newBuilder(applicationContext).setDownsampleEnabled(true).setResizeAndRotateEnabledForNetwork(true)
                .setBitmapsConfig(Bitmap.Config.RGB_565).build()
        Fresco.initialize(this, config)
    }

    /**
     * 初始化监听器
     */
    private fun initListener() {
        //选择房屋
        findViewById<LinearLayout>(R.id.ll_house_number).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               // The house dialog opens only when checkIsBound finds a non-empty house list;
               // otherwise it shows the bind hint.
               if(!checkIsBound()){
                   return
               }

                //房屋选择对话框
                val dialog = HouseSelectDialog(this@RepairPublicActivity, 2002, mHouseList!!, mSelectedHouseId, object : HouseSelectDialog.OnHouseSelectedListener {
                    override fun onHouseSelected(house: House) {
                        // Shows community and house name together and keeps both the id and the
                        // House object, since the request needs houseId and communityId.
                        findViewById<TextView>(R.id.tv_house_name).text = "" + house.communityName + house.houseName
                        findViewById<TextView>(R.id.tv_house_name).setTextColor(resources.getColor(R.color.normal_text_color))
                        mSelectedHouseId = house.houseId

                        mSelectedHouse = house
                    }
                })

                dialog.show()
            }
        })

        // 选择问题类型
        findViewById<LinearLayout>(R.id.ll_repair_type).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val dialog = RepairPublicTypeDialog(this@RepairPublicActivity, mRepairTypeList)
                dialog.setOnSelectRepairTypeListener(object: RepairPublicTypeDialog.OnSelectRepairTypeListener {
                    override fun onRepairTypeSelected(repairType: RepairType) {
                        mSelectedRepairType = repairType
                        findViewById<TextView>(R.id.tv_repair_type).text = "" + repairType?.typeName
                        findViewById<TextView>(R.id.tv_repair_type).setTextColor(resources.getColor(R.color.normal_text_color))
                    }
                })

                dialog.show()
            }
        })

        //    提交
        findViewById<TextView>(R.id.tv_submit)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The checks run in order: house, repair type, description. The first one that
                // fails shows its hint and stops the submit.
                if(mSelectedHouse == null){
                    ToastUtil.show(this@RepairPublicActivity, R.string.hint_pls_select_house)
                    return
                }

                if(mSelectedRepairType == null){
                    ToastUtil.show(this@RepairPublicActivity, R.string.hint_pls_select_repair_type)
                    return
                }

                if (findViewById<EditText>(R.id.et_question_describe)!!.text!!.toString().length == 0) {
                    ToastUtil.show(this@RepairPublicActivity, R.string.hint_pls_enter_describe)
                    return
                }

                // The loading dialog stays up until the server reply is posted back, where
                // DialogUtil.dismiss closes it.
                DialogUtil.showById(this@RepairPublicActivity, R.string.hint_uploading_pls_wait)

                mUploadHandlerThread = HandlerThread("uploadThread")
                mUploadHandlerThread!!.start()
                mUploadHandler = UploadHandler(mUploadHandlerThread!!.looper)

                val message = Message.obtain()
                message.what = MSG_WHAT
                // Setting target to the upload handler makes sendToTarget queue MSG_WHAT on the
                // upload thread's looper, so the encoding runs off the main thread.
                message.target = mUploadHandler
                message.sendToTarget()
            }
        })

        findViewById<EditText>(R.id.et_question_describe).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current character count of the description after every change.
                findViewById<TextView>(R.id.tv_current_words).text = "" + findViewById<EditText>(R.id.et_question_describe).text.length
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })


        //    问题描述框失去焦点时隐藏键盘
        findViewById<EditText>(R.id.et_question_describe).onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {

                // Hides the soft keyboard as soon as the description field loses focus.
                if (!hasFocus) {
                    KeyboardUtil.hideKeyboard(this@RepairPublicActivity, v);
                }
            }
        }
    }

    /**
     * 初始化图片GridView
     */
    private fun initGridView() {

        val gv = findViewById<GridView>(R.id.gv_select_photo)
        gv.adapter = mSelectPhotoAdapter
    }

    /**
     * 初始化ToolBar
     */
    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        // The toolbar title is cleared so that only the custom tv_title text is shown.
        toolbar.title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.repair_public)

        //    返回监听
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Opens RepairRecordActivity to list past repair requests.
        findViewById<FrameLayout>(R.id.fl_visitor_history).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@RepairPublicActivity, RepairRecordActivity::class.java))
            }
        })

        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
    }

    /**
     * 初始化页面控件
     */
    private fun initView() {
        //        图片来源选取
        mChoosePhotoDialog = object : PhotoSourceDialog(this@RepairPublicActivity) {
            override fun onAlbumClick() {
                requestAlbumPermission()
            }

            override fun onTakePhotoClick() {
                requestTakePhotoPermission()
            }

        }

        // Seeds the single empty slot that the grid draws as the first add button.
        mImgUrlList.add("")

        // When there is no current house, nothing is preselected.
        if(CommunityApplication.getInstance().getCurrentHouse()==null) {
            return
        }

        // Preselects the current house only when its community name is not empty, filling the
        // label, id and House the same way the house dialog does.
        if(CommunityApplication.getInstance().getCurrentHouse()?.communityName!="") {
            findViewById<TextView>(R.id.tv_house_name).text = ""+CommunityApplication.getInstance().getCurrentHouse()?.communityName+ CommunityApplication.getInstance().getCurrentHouse()?.houseName
            findViewById<TextView>(R.id.tv_house_name).setTextColor(resources.getColor(R.color.normal_text_color))
            mSelectedHouseId = CommunityApplication.getInstance().getCurrentHouse()!!.houseId
            mSelectedHouse = CommunityApplication.getInstance().getCurrentHouse()!!
        }

    }

    /**
     * 打开图库
     */
    private fun openAlbum() {
        val albumIntent = Intent(Intent.ACTION_PICK)
        albumIntent.type = "image/*"
        // The picked image comes back to onActivityResult under request code 1004.
        startActivityForResult(albumIntent, 1004)
    }


    /**
     * 拍照
     */
    private fun takePhoto() {
        val intent = Intent(this@RepairPublicActivity, PhotoManageActivity::class.java)
        intent.putExtra("type", 1000)
        intent.putExtra("fileName", FileUtil.createFileName())
        intent.putExtra("enableCrop", false)
        // PhotoManageActivity gets a new file name with cropping turned off and returns the path
        // under "url", which onActivityResult reads for code 1003.
        startActivityForResult(intent, 1003)
    }


    //    配适器
    inner class SelectPhotoAdapter : BaseAdapter() {
        override fun getCount(): Int {
            // The count includes the trailing add slot, so the grid shows one more cell than there
            // are photos until three photos fill it.
            return mImgUrlList.size
        }

        override fun getItem(position: Int): Any {
            return mImgUrlList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val holder: ViewHolder

            if (convertView == null) {
                convertView = LayoutInflater.from(this@RepairPublicActivity).inflate(R.layout.item_select_photo, null)
                // Each cell gets a fixed height of 100dp and the full column width.
                convertView!!.layoutParams = AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this@RepairPublicActivity, 100f))

                holder = ViewHolder()
                holder.repairImg = convertView.findViewById(R.id.iv_repair_img)
                holder.viewDel = convertView.findViewById(R.id.view_del)
                holder.flRoot = convertView.findViewById(R.id.fl_root)

                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            // Both branches load the path as a file Uri; for an empty entry the image is then
            // replaced by a placeholder below.
            if (mImgUrlList.get(position).equals("")) {
                holder.repairImg.setImageURI(Uri.parse("file:///" + mImgUrlList.get(position)))
            } else {
                holder.repairImg.setImageURI(Uri.parse("file:///" + mImgUrlList.get(position)))
            }

            if (mImgUrlList.get(position).equals("")) {
                holder.viewDel.visibility = View.GONE
                // Each slot position gets its own add icon.
                when(position) {
                    0 -> {
                        holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto3)
                    }
                    1 -> {
                        holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto2)
                    }
                    2 -> {
                        holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto1)
                    }
                }
            } else {
                holder.viewDel.visibility = View.VISIBLE
            }

            holder.repairImg.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // An empty slot opens the photo source dialog. A filled slot opens
                    // BrowsePhotoActivity with only the non-empty paths; because empty entries sit
                    // only at the end, position still indexes the same photo in that filtered
                    // list.
                    if (mImgUrlList.get(position).equals("")) {

                        //        显示底部弹窗
                        mChoosePhotoDialog.show()
                    } else {
                        val intent = Intent(this@RepairPublicActivity, BrowsePhotoActivity::class.java)
                        intent.putExtra("position", position)
                        intent.putExtra("isOnline", false)

                        val paths = ArrayList<String>()
                        for (url in mImgUrlList) {
                            if (url != "") {
                                paths.add(url)
                            }
                        }
                        intent.putStringArrayListExtra("urlList", paths)
                        startActivity(intent)
                    }
                }
            })

            //        点击删除监听
            holder.viewDel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    holder.repairImg.setImageURI("")
                    holder.viewDel.visibility = View.GONE
                    // When the list is full with no add slot, one is appended before removing.
                    // Example: ["a","b","c"], deleting position 1, becomes ["a","b","c",""] and
                    // then ["a","c",""].
                    if (mImgUrlList[mImgUrlList.size - 1] != "") {
                        mImgUrlList.add("")
                    }
                    mImgUrlList.removeAt(position)
                    mSelectPhotoAdapter.notifyDataSetChanged()
                }
            })


            return convertView
        }
    }

    //    复用类
    inner class ViewHolder {
        lateinit var repairImg: SimpleDraweeView
        lateinit var flRoot: FrameLayout
        lateinit var viewDel: View
    }

    private fun checkIsBound()  :Boolean {
        // Shows the bind hint and returns false when the house list is either null or empty.
        if(mHouseList == null) {
            //提示未绑定
            CommunityGuard.showBindHint(this@RepairPublicActivity)
            return false
        }

        if(mHouseList!!.size == 0) {
            //提示未绑定
            CommunityGuard.showBindHint(this@RepairPublicActivity)
            return false
        }

        return true
    }

    /**
     * Runs on the upload thread's looper, so decoding and Base64 encoding do not block the UI.
     */
    inner class UploadHandler(looper: Looper?): Handler(looper) {
        override fun handleMessage(msg: Message) {
            if(msg.what != MSG_WHAT) {
                return
            }

            val photoList = ArrayList<StringBuffer>()
            mImgUrlList.forEach { url ->
                if(url!="") {
                    // Each photo is decoded in full, scaled by BitmapUtil with factor 4 and
                    // encoded. Both bitmaps are then recycled so memory does not pile up across
                    // three photos.
                    val originBitmap = BitmapFactory.decodeFile(url)
                    val scaledBitmap = BitmapUtil.scaleBitmap(originBitmap, 4)
                    val base64 = BitmapUtil.toBase64(scaledBitmap)

                    photoList.add(StringBuffer(base64))

                    originBitmap.recycle()
                    scaledBitmap.recycle()
                }
            }

            // Appends 4 - n empty strings for n photos, so the list always has at least three
            // entries and get(0..2) below cannot go out of range. For example, n = 1 adds 3 and n
            // = 3 adds 1.
            var appendCount = MAX_SIZE-(photoList.size-1)
            for(i in 0 until appendCount) {
                photoList.add(StringBuffer(""))
            }


            // Unused photo fields are sent as empty strings; the description is read from the
            // EditText at send time.
            val insertRepairInfoParam = InsertRepairInfoParam(
                    mSelectedHouseId,
                    mSelectedRepairType!!.id,
                    "" + findViewById<EditText>(R.id.et_question_describe)!!.text!!.toString(),
                    photoList.get(0).toString(),
                    photoList.get(1).toString(),
                    photoList.get(2).toString(),
                    mSelectedHouse!!.communityId)

//            复合参数提交
            mRepairServer.sendInsertRepairInfoRequest(
                    insertRepairInfoParam,
                    object : RepairServer.OnInsertRepairInfoListener {
                        override fun response(responseCode: String, message: String) {
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    DialogUtil.dismiss()
                                    // Uses the same success rule as the house request. On success
                                    // it clears the encoded photos and pending messages, opens
                                    // RepairPublicSuccessActivity and finishes this screen.
                                    if (!(responseCode == "0" || responseCode == "null")) {
                                        photoList.clear()
                                        mUploadHandler?.removeCallbacksAndMessages(null)

                                        //提交报修问题成功,跳转到成功页面
                                        startActivity(Intent(this@RepairPublicActivity, RepairPublicSuccessActivity::class.java))
                                        finish()
                                        return
                                    }

                                    //报修问题失败，可能网络原因
                                    ToastUtil.show(this@RepairPublicActivity, message)
                                }
                            })

                        }
                    })


        }
    }
}
