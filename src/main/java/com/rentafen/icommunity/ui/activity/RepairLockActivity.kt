/*
 * Collects a lock repair request and submits it. The request holds the user's choice of lock
 * (shown as a house), a phone number, a fault type, a description and up to three photos. initData
 * loads the user's locks asynchronously and keeps each as a House, and also fills the fault-type
 * menu. Photos go from PhotoSourceDialog through a permission check to the album or camera, come
 * back in onActivityResult into mImgUrlList, and are drawn by SelectPhotoAdapter. The submit
 * button validates the form, then posts one message to UploadHandler on a background thread; that
 * handler encodes the photos, builds InsertLockRepairParam, sends it, and handles the reply on the
 * main thread.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.annotation.SuppressLint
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
import com.rentafen.icommunity.biz.parameter.InsertLockRepairParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.HouseLock
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.LockServer
import com.rentafen.icommunity.biz.server.RepairServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.dialog.HouseSelectDialog
import com.rentafen.icommunity.ui.dialog.MenuDialog
import com.rentafen.icommunity.ui.dialog.PhotoSourceDialog
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.FileUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class RepairLockActivity : BaseActivity() {

    private val TAG = "RepairLockActivity"

    /**
     * The only message code UploadHandler acts on; a message with any other what value is ignored.
     */
    private val MSG_WHAT = 888

    /**
     * Upper bound on photo slots in the grid, and the exact number of image strings sent, since
     * missing photos are padded with empty strings.
     */
    private val MAX_SIZE = 3

    /**
     * -1 means no fault type chosen yet, and submit rejects it; otherwise it holds the menu index
     * plus one, so the first menu entry is type 1.
     */
    private var mSelectedRepairType = -1

    /**
     * Passed to HouseSelectDialog as the currently selected id and updated when the user picks a
     * house; a house passed in through the intent does not change it, so it stays "0" then.
     */
    private var mSelectedHouseId: String = "0"

    /**
     * 当前选中的房屋
     */
    private var mSelectedHouse: House? = null

    /**
     * 被选中的照片url，最多3个值，
     * 值为""的一项表示“点击添加”
     */
    private val mImgUrlList: ArrayList<String> by lazy { arrayListOf<String>() }

    /**
     * 选择照片来源
     */
    private lateinit var mChoosePhotoDialog: PhotoSourceDialog

    /**
     * Filled only when the lock-list response arrives, so it is empty until then and also when
     * that request fails; checkIsBound then blocks opening the house dialog.
     */
    private val mHouseList: ArrayList<House> by lazy { arrayListOf<House>() }

    /**
     * Fault-type labels shown by MenuDialog; the position of a label decides the numeric type code
     * sent to the server.
     */
    private val mRepairTypeList: ArrayList<String> by lazy { arrayListOf<String>() }

    /**
     * The three servers are created lazily and each gets initContext in initData before any
     * request is sent.
     */
    private val mHouseServer: HouseServer by lazy { HouseServer() }

    private val mRepairServer: RepairServer by lazy { RepairServer() }

    private val mLockServer: LockServer by lazy{ LockServer() }

    /**
     * 处理耗时操作
     */
    private lateinit var mUploadHandlerThread: HandlerThread

    /**
     * Created together with a new HandlerThread on each submit that passes validation, so
     * onDestroy must check isInitialized when nothing was submitted.
     */
    private lateinit var mUploadHandler: UploadHandler

    private val mSelectPhotoAdapter: SelectPhotoAdapter by lazy { SelectPhotoAdapter() }


    /**
     * 检查是否绑定有房子，如果没有任何与房子绑定，提示信息
     *
     * @return true 绑定有房子，否则提示信息并且返回false
     */
    private fun checkIsBound(): Boolean {
        // The list is empty both when the user has no locks and while the lock request has not
        // answered, so in either case the same hint is shown.
        if (mHouseList.size == 0) {
            //还没有任何房子
            ToastUtil.show(this, R.string.hint_pls_no_appropriate_house)
            return false
        }
        return true
    }

    private fun initData() {
        // Contexts are set first because the lock request below is sent right away.
        mHouseServer.initContext(this)
        mRepairServer.initContext(this)
        mLockServer.initContext(this)
        // Optional house preselected by the caller; initView shows it, and submit can use it
        // without opening the house dialog.
        if(this.intent.getSerializableExtra("currentHouse")!=null){
            mSelectedHouse = this.intent.getSerializableExtra("currentHouse") as House
        }
        // The listener may be called off the UI thread, so its body is posted to the main looper
        // before it touches mHouseList or shows a toast.
        mLockServer.sendGetLockAllListRequest(object : LockServer.OnGetLockAllListListener{
            override fun response(code: String, message: String, lockList: MutableList<HouseLock>?) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // Code "0" or the literal text "null" counts as failure: the server
                        // message is toasted and mHouseList keeps its previous content.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(this@RepairLockActivity, message)
                        } else {
                            lockList?.let {
                                // Clearing first means a later response replaces the list instead
                                // of appending duplicates; each lock is mapped field by field into
                                // a House so HouseSelectDialog can list it.
                                mHouseList.clear()
                                for (lock in it) {
                                    val house = House()
                                    house.houseId = lock.id
                                    house.houseName = lock.address
                                    house.lockNo = lock.lockNo
                                    house.propertyOwner = lock.propertyOwner
                                    mHouseList.add(house)
                                }
                            }
                        }
                    }
                })
            }

        })
        //-报修类型
        mRepairTypeList.addAll(ResultCodes.faultTypes)
    }

    /**
     *  索要相应权限
     */
    @AfterPermissionGranted(1001)
    private fun requestAlbumPermission() {
        // The same three permissions are requested for album and camera; once all are granted,
        // EasyPermissions calls this method again through @AfterPermissionGranted(1001), and this
        // time it reaches openAlbum.
        val perms = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // The spread operator passes the array as the vararg permission list.
        if (!EasyPermissions.hasPermissions(this, *perms)) {
            EasyPermissions.requestPermissions(
                this, resources.getString(R.string.hint_album_require_permission),
                1001, *perms
            )
        } else {
            openAlbum()
        }
    }

    /**
     * Mirrors requestAlbumPermission with request code 1000; after the grant, the method runs
     * again and calls takePhoto.
     */
    @AfterPermissionGranted(1000)
    private fun requestTakePhotoPermission() {
        val perms = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (!EasyPermissions.hasPermissions(this, *perms)) {
            EasyPermissions.requestPermissions(
                this, resources.getString(R.string.hint_take_photo_require_permission),
                1000, *perms
            )
        } else {
            takePhoto()
        }
    }

    /**
     * 活动结果返回相应的处理，更新 一下适配器
     * @param requestCode   请求码
     * @param resultCode    结果码
     *  @param data         返回的数据
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val url: String?
        when (requestCode) {
            // 1003 is the camera request from takePhoto; PhotoManageActivity returns the file path
            // in the "url" extra, and a missing extra returns early so the list is untouched.
            1003 -> {
                url = data?.getStringExtra("url")
                if (url == null) {
                    return
                }
            }
            // 1004 is the album request from openAlbum; the returned content Uri is turned into a
            // file path by FileUtil so BitmapFactory can decode it later.
            1004 -> {
                //选中相册
                if (data == null) {
                    return
                }
                url = FileUtil.getUrlFromUri(this, data.data)
            }
            else -> url = ""
        }


        //       用新图片替换最后的“添加”占位
        mImgUrlList[mImgUrlList.size - 1] = url
        // The new path always replaces the last slot, which is the "add" placeholder while the
        // list is not full.
        mSelectPhotoAdapter.notifyDataSetChanged()    //更新
        //       未满时追加“添加”占位
        if (mImgUrlList.size < MAX_SIZE) {
            // Example: ["a",""] gives ["a","b"], and because 2 < 3 a placeholder is added to make
            // ["a","b",""]; a third photo gives ["a","b","c"], size 3, so no placeholder is added.
            mImgUrlList.add("")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: Fresco is set up before any SimpleDraweeView is inflated, initData reads
        // the intent's house before initView displays it, and initView creates mChoosePhotoDialog
        // and the first placeholder, which the grid adapter uses.
        super.onCreate(savedInstanceState)
        // 初始化Fresco
        initFresco()
        setContentView(R.layout.activity_repair_lock)
        setStatusBarLightMode(this)
        // 初始化ToolBar
        initToolBar()
        // 初始化数据
        initData()
        // 初始化view
        initView()
        // 初始化图片网格
        initGridView()
        // 初始化监听
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The handler and thread exist only after a submit, hence the isInitialized checks;
        // pending messages are dropped before the looper quits.
        if (this::mUploadHandler.isInitialized) {
            mUploadHandler.removeCallbacksAndMessages(null)
        }
        if (this::mUploadHandlerThread.isInitialized) {
            mUploadHandlerThread.quitSafely()
        }
        // Closes the waiting dialog in case the activity dies while an upload is still running.
        DialogUtil.dismiss()
        System.gc()
    }

    /**
     * 初始化Fresco
     */
    private fun initFresco() {
        // Downsampling and RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) lower the memory
        // cost of the photo thumbnails.
        val frescoConfig =
            ImagePipelineConfig.newBuilder(applicationContext).setDownsampleEnabled(true)
                .setResizeAndRotateEnabledForNetwork(true).setBitmapsConfig(Bitmap.Config.RGB_565)
                .build()
        Fresco.initialize(this, frescoConfig)
    }

    /**
     * 初始化事件
     */
    private fun initListener() {
        // House selection needs a loaded lock list; the chosen house's id and object are stored
        // together so the dialog can mark the current choice next time.
        findViewById<LinearLayout>(R.id.ll_house_number).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!checkIsBound()) return
                val houseSelectDialog = HouseSelectDialog(this@RepairLockActivity,
                    2002, mHouseList, mSelectedHouseId,
                    object : HouseSelectDialog.OnHouseSelectedListener {
                        override fun onHouseSelected(house: House) {
                            findViewById<TextView>(R.id.tv_house_name).text =
                                house.communityName + house.houseName

                            findViewById<TextView>(R.id.tv_house_name).setTextColor(
                                resources.getColor(
                                    R.color.normal_text_color
                                )
                            )
                            mSelectedHouseId = house.houseId
                            mSelectedHouse = house
                        }
                    }
                )
                houseSelectDialog.show()
            }
        })
        // 点击 选择报修类型
        findViewById<LinearLayout>(R.id.ll_repair_type).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Choosing the first label gives index 0, which is stored as type 1; the label is
                // shown in place of the hint text.
                val menuDialog = MenuDialog(this@RepairLockActivity, mRepairTypeList)
                menuDialog.setOnSelectMenuListener(object : MenuDialog.OnSelectMenuListener{
                    override fun onMenuSelected(repairType: String, index: Int) {
                        mSelectedRepairType = index + 1
                        findViewById<TextView>(R.id.tv_repair_type).text = repairType
                        findViewById<TextView>(R.id.tv_repair_type).setTextColor(
                            resources.getColor(R.color.normal_text_color)
                        )
                    }

                })
                menuDialog.show()
            }
        })

        // 点击 提交
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(object : View.OnClickListener{
            // Checks run in order: house, phone format, fault type, non-empty description; the
            // first failure toasts and stops. Photos are optional.
            override fun onClick(p0: View?) {
                if (mSelectedHouse == null) {
                    ToastUtil.show(this@RepairLockActivity, R.string.hint_pls_select_house)
                    return
                }
                if (!ValidatorUtil.isPhone(findViewById<EditText>(R.id.et_phone).text.toString())) {
                    ToastUtil.show(this@RepairLockActivity, R.string.hint_phone_error)
                    return
                }
                if (mSelectedRepairType == -1) {
                    ToastUtil.show(this@RepairLockActivity, R.string.hint_pls_select_repair_type)
                    return
                }
                if (findViewById<EditText>(R.id.et_question_describe).text.toString().isEmpty()) {
                    ToastUtil.show(this@RepairLockActivity, R.string.hint_pls_enter_describe)
                    return
                }
                //提交报修
                DialogUtil.showById(this@RepairLockActivity, R.string.hint_wait)
                // Each accepted tap starts a new thread and replaces the handler reference; the
                // waiting dialog is closed only in the server response callback.
                mUploadHandlerThread = HandlerThread("uploadThread")
                mUploadHandlerThread.start()
                mUploadHandler = UploadHandler(mUploadHandlerThread.looper)
                val msg = Message.obtain()
                msg.what = MSG_WHAT
                // Setting the target before sendToTarget queues the message on the upload thread's
                // looper, so handleMessage runs off the UI thread.
                msg.target = mUploadHandler
                msg.sendToTarget()
            }
        })

        //添加输入框监听，当修改文本的时候相应的更改字数
        val editText = findViewById<EditText>(R.id.et_question_describe)
        editText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {}

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {}

            // The counter shows the whole current text length after each edit, not a count of
            // remaining characters.
            override fun afterTextChanged(p0: Editable?) {
                findViewById<TextView>(R.id.tv_current_words).text = findViewById<EditText>(R.id.et_question_describe).text.length.toString()

            }
        })

        //软键盘监听，当用户点击输入范围之外的地方，关闭软键盘
        findViewById<EditText>(R.id.et_question_describe).setOnFocusChangeListener(object : View.OnFocusChangeListener{
            // Hides the soft keyboard when the description field loses focus.
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    KeyboardUtil.hideKeyboard(this@RepairLockActivity, v)
                }
            }
        })

    }

    /**
     * 初始化选择图片的GridView
     */
    private fun initGridView() {
        val gridView = findViewById<GridView>(R.id.gv_select_photo)
        gridView.adapter = mSelectPhotoAdapter
    }

    /**
     * 初始化ToolBar
     */
    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        // The toolbar's own title is blanked so that only the centred tv_title text is shown.
        toolbar.title = ""
        //设置中间标题
        findViewById<TextView>(R.id.tv_title).setText(R.string.repair_rent_house_lock)
        //设置返回按钮的点击事件
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })
        //打开报修记录
        findViewById<FrameLayout>(R.id.fl_visitor_history).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                startActivity(Intent(this@RepairLockActivity, RepairLockRecordActivity::class.java))
            }
        })
        // Registered as the action bar after its views are configured.
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    /**
     * 初始化视图，显示传入的房屋，并创建选择照片的对话框
     */
    private fun initView() {
        // Shows the house passed through the intent; without one, the hint text stays until a
        // house is picked. The photo list also starts with a single "add" placeholder here.
        if (mSelectedHouse != null) {
            findViewById<TextView>(R.id.tv_house_name).text = mSelectedHouse!!.communityName + mSelectedHouse!!.houseName
            findViewById<TextView>(R.id.tv_house_name).setTextColor(resources.getColor(R.color.normal_text_color))
        }
        // Created once and reused by every grid item; the album and camera choices each go through
        // their own permission check.
        mChoosePhotoDialog = object : PhotoSourceDialog(this@RepairLockActivity) {
            override fun onAlbumClick() {
                requestAlbumPermission()
            }

            override fun onTakePhotoClick() {
                requestTakePhotoPermission()
            }

        }
        //初始化添加
        mImgUrlList.add("")
    }

    /**
     * 进入相册
     */
    private fun openAlbum() {
        val intent = Intent("android.intent.action.PICK")
        intent.type = "image/*"
        startActivityForResult(intent, 1004)
    }

    /**
     * 调用拍照模块，并默认不进行裁剪，最后生成一个照片文件
     */
    private fun takePhoto() {
        // Opens the camera screen with a generated file name and cropping turned off; it answers
        // request 1003 with the saved path.
        val i = Intent(this, PhotoManageActivity::class.java)
        i.putExtra("type", 1000)
        i.putExtra("fileName", FileUtil.createFileName())
        i.putExtra("enableCrop", false)
        startActivityForResult(i, 1003)
    }

    /**
     * <p>
     *     在后台线程压缩并编码所选图片，然后提交报修
     * </p>
     */
    inner class UploadHandler(looper: Looper?) : Handler(looper) {
        /**
         * Runs on the upload thread; it reads the photo list and form fields, then hands the
         * network result back to the main looper.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_WHAT) {
                val buffers = ArrayList<StringBuffer>()
                for (url in mImgUrlList) {
                    // Empty strings are the "add" placeholders, not files, so they are skipped
                    // before decoding, as is a photo that can't be read.
                    if (url == "") continue
                    // Empty strings are placeholders and undecodable files yield null, so both are
                    // skipped and fewer images may be sent than were shown.
                    val bitmap: Bitmap = BitmapFactory.decodeFile(url) ?: continue
                    val scaledBitmap = BitmapUtil.scaleBitmap(bitmap, 4)
                    val base64 = BitmapUtil.toBase64(scaledBitmap)
                    buffers.add(StringBuffer(base64))
                    // Both bitmaps are recycled right after encoding so that at most one photo's
                    // pixels are held at a time.
                    bitmap.recycle()
                    scaledBitmap.recycle()
                }
                //补足空图片占位
                val max = MAX_SIZE - buffers.size
                // Pads to MAX_SIZE entries: with one readable photo, two empty strings are added,
                // so images always has 3 entries.
                for (i in 0 until max) {
                    buffers.add(StringBuffer(""))
                }

                val insertRepairRequest = InsertLockRepairParam()
                // The !! relies on the submit check that a house is selected.
                insertRepairRequest.houseId = mSelectedHouse!!.houseId
                insertRepairRequest.lockNo = mSelectedHouse!!.lockNo
                // personType is "1" when the logged-in user's id equals the lock's propertyOwner,
                // otherwise "2".
                if (CommunityApplication.getInstance().personInfo.id == mSelectedHouse!!.propertyOwner){

                    insertRepairRequest.personType = "1"
                }else{
                    insertRepairRequest.personType = "2"
                }
                insertRepairRequest.phone =
                    findViewById<EditText>(R.id.et_phone).text.toString()
                insertRepairRequest.reason =
                    findViewById<EditText>(R.id.et_question_describe).text.toString()
                insertRepairRequest.type =
                    mSelectedRepairType
                insertRepairRequest.userId =
                    CommunityApplication.getInstance().personInfo.id
                insertRepairRequest.images = ArrayList()
                for (buffer in buffers) {
                    insertRepairRequest.images?.add(buffer.toString())
                }

                // The reply is handled on the main looper; the dialog closes in both cases, and on
                // failure the form stays filled so the user can retry.
                mRepairServer.sendInsertLockRepairRequest(insertRepairRequest,object : RepairServer.OnInsertRepairInfoListener {
                    override fun response(code: String, message: String) {

                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                DialogUtil.dismiss()
                                if (code == "0" || code == "null") {
                                    ToastUtil.show(this@RepairLockActivity, message)
                                } else {
                                    // On success, queued upload messages are dropped, the success
                                    // screen opens, and this screen closes.
                                    buffers.clear()
                                    mUploadHandler.removeCallbacksAndMessages(null)
                                    startActivity(
                                        Intent(
                                            this@RepairLockActivity,
                                            RepairLockSuccessActivity::class.java
                                        )
                                    )
                                    finish()
                                }
                            }
                        })

                    }

                })
            }
        }
    }

    /**
     * SelectPhotoAdapter 选择添加图片适配器
     */
    inner class SelectPhotoAdapter : BaseAdapter() {
        /**
         * The count includes the trailing placeholder, so an empty selection still shows one "add"
         * cell.
         */
        override fun getCount(): Int {
            return mImgUrlList.size
        }

        override fun getItem(position: Int): Any {
            return mImgUrlList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView through the ViewHolder stored in its tag; click listeners are rebound
         * on every call because a recycled view can show a different position.
         */
        @SuppressLint("InflateParams", "ViewHolder")
        override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
            var convertView = view
            var holder: ViewHolder

            /**
             * 加载布局
             */
            if (convertView == null) {
                // The view is inflated without a parent, so grid layout params are set by hand:
                // full width and a height of 100dp converted to pixels.
                convertView = LayoutInflater.from(this@RepairLockActivity)
                    .inflate(R.layout.item_select_photo, null)
                convertView.layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this@RepairLockActivity, 100F)
                )
                holder = ViewHolder()
                holder.repairImg = convertView.findViewById(R.id.iv_repair_img)
                holder.viewDel = convertView.findViewById(R.id.view_del)
                holder.flRoot = convertView.findViewById(R.id.fl_root)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            holder.repairImg.setImageURI(Uri.parse("file:///${mImgUrlList[position]}"))
            if (mImgUrlList[position] == "") {
                holder.viewDel.visibility = View.GONE
                // Each slot has its own "add" image, chosen by position 0, 1 or 2.
                when (position) {
                    0 -> holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto3)
                    1 -> holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto2)
                    2 -> holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto1)
                }
            } else {
                holder.viewDel.visibility = View.VISIBLE
            }

            holder.repairImg.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // A placeholder opens the photo source dialog; a real photo opens the browser
                    // with only the non-empty paths. Because the placeholder is always last, the
                    // position matches the filtered list.
                    if (mImgUrlList[position] == "") {
                        mChoosePhotoDialog.show()
                    } else {
                        //查看已选图片
                        val i = Intent(this@RepairLockActivity, BrowsePhotoActivity::class.java)
                        i.putExtra("position", position)
                        i.putExtra("isOnline", false)
                        val list = ArrayList<String>()
                        for (s in mImgUrlList) {
                            if (s != "") {
                                list.add(s)
                            }
                        }
                        i.putStringArrayListExtra("urlList", list)
                        startActivity(i)
                    }
                }

            })

            holder.viewDel.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    holder.repairImg.setImageURI("")
                    holder.viewDel.visibility = View.GONE
                    // If the list is full there is no placeholder yet, so one is added before
                    // removal. Example: deleting index 1 from ["a","b","c"] gives
                    // ["a","b","c",""], then ["a","c",""].
                    if (mImgUrlList[mImgUrlList.size - 1] != "") {
                        mImgUrlList.add("")
                    }
                    mImgUrlList.removeAt(position)
                    mSelectPhotoAdapter.notifyDataSetChanged()
                }

            })

            return convertView!!
        }
    }

    /**
     * 持有者。优化BaseAdapter用
     */
    class ViewHolder {
        /**
         * Views of one grid cell, looked up once and then reused from the convertView tag.
         */
        lateinit var repairImg: SimpleDraweeView
        lateinit var flRoot: FrameLayout
        lateinit var viewDel: View
    }
}
