/*
 * Runs a complaint-report screen: the user picks a complaint type, then a content item loaded for
 * that type, writes an explanation and attaches up to three photos. Photo paths live in
 * imgUrlList, which SelectPhotoAdapter renders; an empty string at the end marks the add-photo
 * slot. Photos come back through onActivityResult from the album picker or PhotoManageActivity. On
 * submit, a fresh HandlerThread runs UploadHandler, which Base64-encodes the photos and sends the
 * complaint. Server callbacks are posted back to the main looper before touching views or lists.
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
import android.widget.FrameLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.InsertComplaintParam
import com.rentafen.icommunity.biz.response.ComplaintType
import com.rentafen.icommunity.biz.server.ComplaintReportServer
import com.rentafen.icommunity.ui.dialog.ComplaintDialog
import com.rentafen.icommunity.ui.dialog.PhotoSourceDialog
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.FileUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.android.synthetic.main.activity_complaint_report.*
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class ComplaintReportActivity : BaseActivity() {
    private val TAG = "ComplaintReportActivity"
    /**
     * Message code that UploadHandler accepts; the submit button sends a message with this code to
     * start an upload.
     */
    private val MSG_WHAT = 888
    /**
     * Upper bound on attached photos, and the number of proof fields filled in the request.
     */
    private val MAX_SIZE = 3

    private lateinit var choosePhotoDialog: PhotoSourceDialog
    /**
     * Photo file paths in grid order. While fewer than MAX_SIZE photos are held, the last entry is
     * "" and acts as the add-photo slot, so the list holds between one and MAX_SIZE entries.
     */
    private val imgUrlList:ArrayList<String> by lazy {
        ArrayList<String>()
    }
    private val selectPhotoAdapter:SelectPhotoAdapter by lazy {
        SelectPhotoAdapter()
    }

    /**
     * Top-level complaint types, filled by loadComplaintDicList("0") at startup.
     */
    private val complaintTypeList:ArrayList<ComplaintType> by lazy {
        ArrayList<ComplaintType>()
    }
    /**
     * Content items for the chosen type; cleared and reloaded each time a type with a code is
     * picked.
     */
    private val complaintContentList:ArrayList<ComplaintType> by lazy {
        ArrayList<ComplaintType>()
    }
    private val complaintReportServer:ComplaintReportServer by lazy {
        ComplaintReportServer()
    }
    private lateinit var uploadHandlerThread:HandlerThread
    private lateinit var uploadHandler:UploadHandler
    private var selectedComplaintType:ComplaintType?=null
    private var selectedComplaintContent:ComplaintType?=null

    /**
     * EasyPermissions calls the method annotated with this request code again once the user grants
     * everything, so the album opens without a second tap.
     */
    @AfterPermissionGranted(1001)
    private fun requestAlbumPermission(){
        val permissionList = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *permissionList)) {
            this.openAlbum()
        } else {
            EasyPermissions.requestPermissions(this, resources.getString(R.string.hint_album_require_permission), 1001, *permissionList)
        }
    }

    @AfterPermissionGranted(1000)
    private fun requestTakePhotoPermission(){
        val permissionList = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *permissionList)) {
            this.takePhoto()
        } else {
            EasyPermissions.requestPermissions(this, resources.getString(R.string.hint_take_photo_require_permission), 1000, *permissionList)
        }
    }
    /**
     * Results from the camera screen (1003) and the album picker (1004) overwrite the last list
     * slot, which is the placeholder while fewer than three photos are held. For example, [""]
     * after picking "a" becomes ["a"], then ["a", ""]. After a third photo the list is
     * ["a","b","c"] and no placeholder is added back, which hides the add tile.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var path=""
        when (requestCode) {
            //拍照
            1003 -> {
                // The camera screen returns its file path in the "url" extra; if there is no
                // result data, the method returns before touching the list.
                path= data?.getStringExtra("url") ?: return
            }
            //相册
            1004 -> {
                if (data == null) return
                // The album returns a content Uri, which FileUtil turns into a path that
                // BitmapFactory can later decode.
                path= FileUtil.getUrlFromUri(this,data.data)
            }
        }
        imgUrlList[imgUrlList.size-1]=path
        selectPhotoAdapter.notifyDataSetChanged()
        if(imgUrlList.size<MAX_SIZE)
            imgUrlList.add("")
    }
    /**
     * Fresco must be initialized before setContentView, because the layout and grid items contain
     * SimpleDraweeView. initView adds the first placeholder before the adapter is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFresco()
        setContentView(R.layout.activity_complaint_report)
        setStatusBarLightMode(this)
        this.initToolBar()
        this.initData()
        this.initView()
        this.initRecyclerView()
        this.initListener()
    }
    /**
     * The handler and thread exist only after a first submit, so isInitialized guards both.
     * Removing pending messages stops a queued upload from running after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(this::uploadHandler.isInitialized)
            this.uploadHandler.removeCallbacksAndMessages(null)
        if(this::uploadHandlerThread.isInitialized)
            this.uploadHandlerThread.quitSafely()
        DialogUtil.dismiss()
        System.gc()
    }
    private fun initData(){
        complaintReportServer.initContext(this)
        loadComplaintDicList("0")
    }
    /**
     * Images are downsampled and decoded as RGB_565, which uses half the memory of ARGB_8888 for
     * each pixel.
     */
    private fun initFresco(){
        Fresco.initialize(
            this,
            ImagePipelineConfig.newBuilder(applicationContext)
                .setDownsampleEnabled(true)
                .setResizeAndRotateEnabledForNetwork(true)
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .build()
        )
    }
    private fun initListener(){
        //投诉类型
        ll_complaint_type.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                // Choosing a type resets any chosen content, because content items belong to one
                // type. It then loads that type's items by its code. A type with a null code
                // changes nothing.
                val complaintDialog=ComplaintDialog(this@ComplaintReportActivity,complaintTypeList)
                complaintDialog.setOnSelectMenuListener(object :ComplaintDialog.OnSelectMenuListener{
                    override fun onSelect(complaintType:ComplaintType, position: Int) {
                        if(complaintType.code!=null) {
                            tv_complaint_content.setText(R.string.hint_pls_select)
                            tv_complaint_content.setTextColor(
                                resources.getColor(R.color.normal_hint_color))
                            selectedComplaintContent=null
                            complaintContentList.clear()
                            selectedComplaintType=complaintType
                            tv_complaint_type.text=complaintType.name
                            tv_complaint_type.setTextColor(
                                resources.getColor(R.color.normal_text_color)
                            )
                            loadComplaintDicList(complaintType.code!!)
                        }
                    }
                })
                complaintDialog.show()
            }
        })

        //投诉内容
        ll_complaint_content.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                // Content cannot be picked until a complaint type has been chosen.
                if(selectedComplaintType==null){
                    ToastUtil.show(this@ComplaintReportActivity,R.string.hint_pls_select_complaint_report)
                    return
                }
                val complaintDialog=ComplaintDialog(this@ComplaintReportActivity,complaintContentList)
                complaintDialog.setOnSelectMenuListener(object :ComplaintDialog.OnSelectMenuListener{
                    override fun onSelect(complaintType: ComplaintType, position: Int) {
                        tv_complaint_content.text=complaintType.name
                        tv_complaint_content.setTextColor(
                            resources.getColor(R.color.normal_text_color)
                        )
                        selectedComplaintContent=complaintType
                    }
                })
                complaintDialog.show()
            }
        })
        //提交
        tv_submit.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                if(selectedComplaintType==null){
                    ToastUtil.show(this@ComplaintReportActivity,R.string.hint_pls_select_complaint_report)
                    return
                }
                if(selectedComplaintContent==null){
                    ToastUtil.show(this@ComplaintReportActivity,R.string.hint_pls_select_complaint_type)
                    return
                }
                // The loading dialog stays up until the insert request answers; it is dismissed in
                // UploadHandler's response callback.
                DialogUtil.showById(this@ComplaintReportActivity,R.string.hint_uploading_pls_wait)
                // An earlier submit's thread ends once its upload is done.
                if(this@ComplaintReportActivity::uploadHandlerThread.isInitialized)
                    uploadHandlerThread.quitSafely()
                // Each submit gets its own thread and handler, and uploadHandler is reassigned to
                // point at the newest one.
                uploadHandlerThread= HandlerThread("uploadThread")
                uploadHandlerThread.start()
                uploadHandler= UploadHandler(uploadHandlerThread.looper)
                val message= Message.obtain()
                message.what=MSG_WHAT
                // Setting the target and calling sendToTarget is the same as
                // uploadHandler.sendMessage(message).
                message.target=uploadHandler
                message.sendToTarget()
            }
        })

        //投诉说明
        et_complaint_explain.addTextChangedListener(object :TextWatcher{
            // Shows the current length of the explanation as a live counter.
            override fun afterTextChanged(editable: Editable?) {
                tv_current_words.text=
                    et_complaint_explain.text.length.toString()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        // Hides the soft keyboard when the explanation field loses focus.
        et_complaint_explain.onFocusChangeListener= View.OnFocusChangeListener { v, hasFocus ->
            if(!hasFocus)
                KeyboardUtil.hideKeyboard(this,v)
        }
    }
    private fun initRecyclerView() {
        gv_select_photo.adapter=selectPhotoAdapter
    }
    /**
     * The toolbar title is blanked so that only tv_title shows the screen name. The history button
     * opens ComplaintHistoryActivity.
     */
    private fun initToolBar(){
        tool_bar.title=""
        tv_title.setText(R.string.complaint_report)
        fl_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
        fl_history.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                startActivity(Intent(this@ComplaintReportActivity,ComplaintHistoryActivity::class.java))
            }
        })
        setSupportActionBar(tool_bar)
    }
    private fun initView(){
        // Both choices in the photo-source dialog go through a permission check first; the same
        // three permissions are requested for album and camera.
        choosePhotoDialog=object: PhotoSourceDialog(this){
            override fun onAlbumClick() {
                this@ComplaintReportActivity.requestAlbumPermission()
            }

            override fun onTakePhotoClick() {
                this@ComplaintReportActivity.requestTakePhotoPermission()
            }
        }
        // Seeds the grid with one add-photo slot.
        imgUrlList.add("")
    }

    private fun openAlbum(){
        val albumIntent = Intent(Intent.ACTION_PICK)
        albumIntent.type = "image/*"
        startActivityForResult(albumIntent, 1004)
    }
    //拍照
    private fun takePhoto(){
        // PhotoManageActivity is asked for a new file name without cropping. Its result arrives in
        // onActivityResult under request code 1003.
        val intent=Intent(this,PhotoManageActivity::class.java)
        intent.putExtra("type",1000)
        intent.putExtra("fileName",FileUtil.createFileName())
        intent.putExtra("enableCrop",false)
        startActivityForResult(intent,1003)
    }
    //选择图片适配器
    inner class SelectPhotoAdapter :BaseAdapter(){
        override fun getCount(): Int {
            return imgUrlList.size
        }
        override fun getItem(position: Int): Any {
            return imgUrlList[position]
        }
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        /**
         * Reuses recycled rows through the ViewHolder stored in the view's tag. Each row is 100dp
         * high.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view:View
            val holder:ViewHolder
            if(convertView==null){
                view= LayoutInflater.from(this@ComplaintReportActivity)
                    .inflate(R.layout.item_select_photo,null)
                view.layoutParams=AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this@ComplaintReportActivity,100f))
                holder=ViewHolder()
                holder.repairImg=view.findViewById(R.id.iv_repair_img)
                holder.viewDel=view.findViewById(R.id.view_del)
                holder.flRoot=view.findViewById(R.id.fl_root)
                view.tag=holder
            }else{
                view=convertView
                holder=view.tag as ViewHolder
            }
            //加载图片
            holder.repairImg.setImageURI(Uri.parse("file:///"+imgUrlList[position]))
            //如果是添加背景
            if(imgUrlList[position]==""){
                holder.viewDel.visibility=View.GONE
                when(position){
                    0->{
                        holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto3)
                    }
                    1->{
                        holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto2)
                    }
                    2->{
                        holder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto1)
                    }
                }
            }else{
                holder.viewDel.visibility=View.VISIBLE
            }
            //添加图片
            holder.repairImg.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    //需要上传图片
                    if(imgUrlList[position]=="")
                        choosePhotoDialog.show()
                    //传入列表，浏览照片
                    else{
                        val intent=Intent(this@ComplaintReportActivity, BrowsePhotoActivity::class.java)
                        intent.putExtra("position",position)
                        intent.putExtra("isOnline",false)
                        // Placeholders are dropped before browsing. Since the placeholder is
                        // always last, the grid position still points at the same photo in the
                        // filtered list.
                        val list=ArrayList<String>()
                        for(str in imgUrlList){
                            if(!str.equals("")){
                                list.add(str)
                            }
                        }
                        intent.putStringArrayListExtra("urlList",list)
                        startActivity(intent)
                    }
                }
            })
            holder.viewDel.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // When the list is full it has no placeholder, so one is appended before the
                    // removal to bring back the add tile. For example, deleting index 1 from
                    // ["a","b","c"] gives ["a","b","c",""], then ["a","c",""]. From ["a",""],
                    // deleting index 0 gives [""].
                    holder.repairImg.setImageURI("")
                    holder.viewDel.visibility=View.GONE
                    if(imgUrlList[imgUrlList.size-1]!="")
                        imgUrlList.add("")
                    imgUrlList.removeAt(position)
                    selectPhotoAdapter.notifyDataSetChanged()
                }
            })
            return view
        }
    }
    /**
     * Holds one grid row's views: the image, its delete button and the root frame.
     */
    inner class ViewHolder{
        lateinit var flRoot:FrameLayout
        lateinit var repairImg:SimpleDraweeView
        lateinit var viewDel:View
    }
    /**
     * Loads dictionary entries whose parent is parentId. "0" fills complaintTypeList, and any
     * other id fills complaintContentList. The callback is posted to the main thread because it
     * dismisses the dialog and changes lists that the UI reads.
     */
    private fun loadComplaintDicList(parentId:String){
        DialogUtil.showById(this,R.string.hint_wait)
        complaintReportServer.sendGetComplaintDicListRequest(parentId,object :ComplaintReportServer.OnGetComplaintDicListListener{
            override fun response(code: String, message: String, types: MutableList<ComplaintType>) {
                Handler(Looper.getMainLooper()).post(object:Runnable{
                    override fun run() {
                        DialogUtil.dismiss()
                        // A response code of "0" or "null" is treated as a failure: the server
                        // message is shown and the lists stay as they are.
                        if(code=="0"||code=="null") {
                            ToastUtil.show(this@ComplaintReportActivity, message)
                        } else{
                            if(parentId=="0")
                                complaintTypeList.addAll(types)
                            else
                                complaintContentList.addAll(types)
                        }
                    }
                })
            }
        })
    }
    //图片处理线程
    inner class UploadHandler(looper: Looper?):Handler(looper){
        override fun handleMessage(msg: Message) {
            if(msg.what==MSG_WHAT){
                //上传图片
                val bitmapBase64List=ArrayList<StringBuffer>()
                // Non-empty paths are decoded, passed through BitmapUtil.scaleBitmap with 4, and
                // Base64-encoded. Both bitmaps are recycled right away to free memory before the
                // next photo.
                for(url in imgUrlList){
                    if(url!=""){
                        // A photo that can't be read is left out.
                        val bitmap= BitmapFactory.decodeFile(url) ?: continue
                        val scaleBitmap=BitmapUtil.scaleBitmap(bitmap,4)
                        bitmapBase64List.add(StringBuffer(BitmapUtil.toBase64(scaleBitmap)))
                        bitmap.recycle()
                        scaleBitmap.recycle()
                    }
                }
                //凑齐
                val addSize=MAX_SIZE-(bitmapBase64List.size-1)
                for(i in 0 until addSize)
                    bitmapBase64List.add(StringBuffer(""))

                val param= InsertComplaintParam()
                // houseId stays null when the application has no current house.
                param.houseId=CommunityApplication.getInstance().getCurrentHouse()?.houseId
                param.type=selectedComplaintType?.id
                param.descType=selectedComplaintContent?.id
                // New complaints are sent with dealStatus 0.
                param.dealStatus=0
                param.complainDescription=et_complaint_explain.text.toString()
                param.proof1=bitmapBase64List[0].toString()
                param.proof2=bitmapBase64List[1].toString()
                param.proof3=bitmapBase64List[2].toString()
                complaintReportServer.sendInsertComplaintRequest(param,object :ComplaintReportServer.OnInsertComplaintListener{
                    override fun response(code: String, message: String) {
                        Handler(Looper.getMainLooper()).post(object :Runnable{
                            override fun run() {
                                DialogUtil.dismiss()
                                // As in loadComplaintDicList, a code of "0" or "null" shows the
                                // message and leaves the form in place for another try. Any other
                                // code opens the success screen and closes this one.
                                if(code=="0"||code=="null") {
                                    ToastUtil.show(this@ComplaintReportActivity, message)
                                } else{
                                    bitmapBase64List.clear()
                                    uploadHandler.removeCallbacksAndMessages(null)
                                    startActivity(Intent(this@ComplaintReportActivity,ComplaintReportSuccessActivity::class.java))
                                    finish()
                                }
                            }
                        })
                    }
                })
            }
        }
    }
}
