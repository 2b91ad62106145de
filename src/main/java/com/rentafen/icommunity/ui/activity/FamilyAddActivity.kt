/*
 * Runs the screen for adding a family member to a house: a photo taken with CameraActivity or
 * picked from the gallery, plus name, phone, ID number and relationship to the house manager.
 * initData filters the relationship options by the house's purpose, and the selection dialog then
 * reports an index into that filtered list. onActivityResult stores the chosen image in photoUri.
 * The confirm button checks those fields and the relationship index, then decodes and shrinks the
 * photo on an IO coroutine, maps the relationship back to its position in the full resource array
 * and sends everything through FamilyServer. The server's reply is handled on the main thread,
 * which either shows its message or closes the screen.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.InsertUserRelationParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.server.FamilyServer
import com.rentafen.icommunity.ui.dialog.PhotoSourceDialog
import com.rentafen.icommunity.ui.dialog.RelationshipWithManagerSelectDialog
import com.rentafen.icommunity.util.ActivityHelper
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.IdCardMaskTransformation
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_family_add.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class FamilyAddActivity : BaseActivity() {

    private val TAG = "FamilyAddActivity"
    /**
     * Index into the filtered relationshipWithManagerList, not the raw resource array; -1 means
     * nothing has been chosen yet, and confirm refuses to submit while it stays -1.
     */
    private var relationshipWithManagerType = -1
    private lateinit var house: House
    /**
     * Filtered copy of R.array.relationship_with_manager, so its indices can differ from the raw
     * array's; the confirm handler maps them back by comparing text.
     */
    private lateinit var relationshipWithManagerList: ArrayList<String>

    private val relationshipWithManagerSelectDialog by lazy {
        RelationshipWithManagerSelectDialog(this)
    }

    private var photoUri: Uri? = null

    private val familyServer: FamilyServer by lazy { FamilyServer() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the Fresco image pipeline is configured before the layout
        // and its image view are created.
        initFresco()
        setContentView(R.layout.activity_family_add)
        setStatusBarLightMode(this)
        initPhotoError()
        initToolBar()
        // initData must run before initListener, because the listeners index into the list and
        // dialog it fills.
        initData()
        initView()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        DialogUtil.dismiss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions re-invoke the @AfterPermissionGranted methods
        // for request codes 1000 and 1001 once the user grants access.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun initView() {
        familyServer.initContext(this)
        et_identity_card.transformationMethod = IdCardMaskTransformation()
    }

    private fun initData() {
        // Requires a Serializable "house" extra; if it is missing, the cast throws and the
        // activity fails to start.
        house = intent.getSerializableExtra("house") as House
        relationshipWithManagerList =
            ArrayList(resources.getStringArray(R.array.relationship_with_manager).toList())
        // 按房屋用途移除不适用的关系选项
        when (house.housePurpose) {
            // Indices are removed from highest to lowest so that each removal does not shift the
            // ones still to go; purpose 0 drops raw items 6, 3, 2, 1 and 0, keeping 4, 5 and
            // anything after 6.
            0 -> {
                relationshipWithManagerList.removeAt(6)
                relationshipWithManagerList.removeAt(3)
                relationshipWithManagerList.removeAt(2)
                relationshipWithManagerList.removeAt(1)
                relationshipWithManagerList.removeAt(0)
            }
            1 -> {
                // Purpose 1 drops raw items 5, 4 and 0, so filtered index 0 is raw item 1; any
                // other purpose keeps the whole list.
                relationshipWithManagerList.removeAt(5)
                relationshipWithManagerList.removeAt(4)
                relationshipWithManagerList.removeAt(0)
            }
        }
        relationshipWithManagerSelectDialog.setList(relationshipWithManagerList)
    }

    private fun initListener() {

        relationshipWithManagerSelectDialog
            .setOnRelationshipSelectListener(object :
                RelationshipWithManagerSelectDialog.OnRelationshipSelectListener {
                // type is a position in the filtered list, which is why the text is read from
                // relationshipWithManagerList.
                override fun onRelationshipSelected(type: Int) {
                    tv_relationship_with_house_manager.text =
                        relationshipWithManagerList[type]
                    tv_relationship_with_house_manager.setTextColor(
                        resources.getColor(
                            R.color.normal_text_color
                        )
                    )
                    relationshipWithManagerType = type
                }
            })

        ll_relationship_with_house_manager.setOnClickListener {
            relationshipWithManagerSelectDialog.show()
        }

        ll_add_photo.setOnClickListener {
            // The placeholder and the photo view open the same source dialog, so after a photo is
            // shown, tapping it picks a replacement.
            object : PhotoSourceDialog(this@FamilyAddActivity) {
                override fun onTakePhotoClick() {
                    requestTakePhotoPermission()
                }

                override fun onAlbumClick() {
                    requestAlbumPermission()
                }
            }.show()
        }

        iv_fresco.setOnClickListener {
            object : PhotoSourceDialog(this@FamilyAddActivity) {
                override fun onTakePhotoClick() {
                    requestTakePhotoPermission()
                }

                override fun onAlbumClick() {
                    requestAlbumPermission()
                }
            }.show()
        }

        tv_confirm.setOnClickListener {
            val phone = et_phone.text.toString()
            // The checks run in this order, and only the first failing one shows its toast.
            when {
                photoUri == null -> {
                    ToastUtil.show(this@FamilyAddActivity, R.string.hint_pls_take_photo)
                }
                et_name.text.toString() == "" -> {
                    ToastUtil.show(this@FamilyAddActivity, R.string.hint_pls_enter_info)
                }
                phone == "" || !ValidatorUtil.isPhone(phone) -> {
                    ToastUtil.show(this@FamilyAddActivity, R.string.hint_phone_error)
                }
                !ValidatorUtil.isIdCard(et_identity_card.text.toString()) -> {
                    ToastUtil.show(this@FamilyAddActivity, R.string.hint_pls_enter_true_id)
                }
                relationshipWithManagerType == -1 -> {
                    ToastUtil.show(this@FamilyAddActivity, R.string.hint_pls_select_relationship)
                }
                else -> {
                    // Uppercasing turns a lowercase x check character into X before the field is
                    // read again for the request.
                    et_identity_card.setText(et_identity_card.text.toString().toUpperCase())
                    DialogUtil.showById(this@FamilyAddActivity, R.string.hint_wait)
                    // Decoding and compressing run off the UI thread; the reply is posted back to it.
                    GlobalScope.launch(Dispatchers.IO) {
                        // The same URI is decoded twice, giving separate bitmaps for the
                        // compressed upload and the larger scaled one.
                        val bitmap = try { MediaStore.Images.Media.getBitmap(contentResolver, photoUri) } catch (e: IOException) { null }
                        val realSourceBitmap = try { MediaStore.Images.Media.getBitmap(contentResolver, photoUri) } catch (e: IOException) { null }
                        // A photo that can no longer be read or decoded is asked for again.
                        if (bitmap == null || realSourceBitmap == null) {
                            Handler(Looper.getMainLooper()).post {
                                DialogUtil.dismiss()
                                ToastUtil.show(this@FamilyAddActivity, R.string.hint_pls_take_photo)
                            }
                            return@launch
                        }
                        /* 压缩图片大小 */
                        var compressBitmap = BitmapUtil.compressToSize(BitmapUtil.scaleBitmap(bitmap, 4), 8)
                        // allocationByteCount is the bitmap's memory size, not its encoded size;
                        // each pass scales by 2 and recompresses until it is at most 500,000
                        // bytes.
                        while (compressBitmap.allocationByteCount > 500 * 1000) { //压缩到500k以下
                            compressBitmap =
                                BitmapUtil.compressToSize(BitmapUtil.scaleBitmap(compressBitmap, 2), 8)
                        }
                        val realBitmap = BitmapUtil.scaleBitmap(realSourceBitmap, 4)
                        // Maps the filtered choice back to its raw array position; with purpose 1,
                        // filtered index 0 matches raw index 1 and is sent as "1". If no text
                        // matches, "-1" is sent.
                        var type = -1
                        val relationshipWithManagerListRaw = resources.getStringArray(R.array.relationship_with_manager).toMutableList()
                        for (i in 0 until relationshipWithManagerListRaw.size) {
                            if (relationshipWithManagerListRaw[i] == relationshipWithManagerList[relationshipWithManagerType]) {
                                type = i
                                break
                            }
                        }
                        // The name, phone and ID are read from the views again here, after the ID
                        // was uppercased above.
                        familyServer.sendInsertUserRelationRequest(
                            InsertUserRelationParam(
                                house.houseId,
                                et_name.text.toString(),
                                et_phone.text.toString(),
                                et_identity_card.text.toString(),
                                BitmapUtil.toBase64(compressBitmap),
                                BitmapUtil.toBase64(realBitmap),
                                type.toString()
                            ), object : FamilyServer.OnInsertUserRelationListener {
                                override fun response(code: String, message: String) {
                                    // The listener may be called off the main thread, so the
                                    // dialog and toast work is posted to the main looper.
                                    Handler(Looper.getMainLooper()).post {
                                        DialogUtil.dismiss()
                                        // A code of "0" or the literal text "null" keeps the
                                        // screen open and shows the server message; any other code
                                        // closes it.
                                        if (code == "0" || code == "null") {
                                            ToastUtil.show(this@FamilyAddActivity, message)
                                        } else {
                                            finish()
                                        }
                                    }
                                }
                            })
                    }
                }
            }
        }

        //点击空白处隐藏键盘
        ll_family_add.setOnClickListener {
            KeyboardUtil.hideKeyboard(this@FamilyAddActivity, ll_family_add)
        }
    }

    private fun startCameraActivity() {
        val camera = Intent(this, CameraActivity::class.java)
        // Request code 1003 is matched in onActivityResult, which expects the image path in a
        // "url" extra.
        startActivityForResult(camera, 1003)
    }

    /**
     * After request 1000 is granted, EasyPermissions calls this method again, which then opens the
     * camera.
     */
    @AfterPermissionGranted(1000)
    private fun requestTakePhotoPermission() {
        val perms = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            startCameraActivity()
        } else {
            EasyPermissions
                .requestPermissions(
                    this,
                    resources.getString(R.string.hint_take_photo_require_permission),
                    1000, *perms
                )
        }
    }

    private fun openAlbum() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, 1004)
    }

    @AfterPermissionGranted(1001)
    private fun requestAlbumPermission() {
        // The album flow asks for the same three permissions as the camera flow, CAMERA included.
        val perms = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            openAlbum()
        } else {
            EasyPermissions
                .requestPermissions(
                    this,
                    resources.getString(R.string.hint_album_require_permission),
                    1001, *perms
                )
        }
    }

    /**
     * Creates a single "icommunity" directory under the external storage root with mkdir if it is
     * absent, then returns a File for path inside it without creating that file.
     */
    private fun getFile(path: String): File {
        // 检测目录是否存在，不存在则创建
        val myDir = File(Environment.getExternalStorageDirectory(), "icommunity")
        if (!myDir.exists()) {
            myDir.mkdir()
        }

        return File(myDir, path)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every result, cancelled ones included, and acts on the photo stored before this
        // result can replace it.
        if (photoUri != null) {
            ActivityHelper.compressAndSave(this, photoUri!!)
        }
        when (requestCode) {
            1003 -> {
                // A cancelled or empty camera result returns here and leaves the previous photo
                // and views as they were.
                val url = data?.getStringExtra("url") ?: return
                ll_add_photo.visibility = View.GONE
                iv_fresco.visibility = View.VISIBLE
                photoUri = Uri.parse("file:///$url")
                iv_fresco.setImageURI(photoUri)
            }

            1004 -> {
                // A cancelled pick returns here; otherwise the gallery's URI is stored as-is.
                data ?: return
                val uri = data.data
                iv_fresco.setImageURI(uri)
                ll_add_photo.visibility = View.GONE
                iv_fresco.visibility = View.VISIBLE
                photoUri = uri
            }
        }

    }

    private fun initPhotoError() {
        // The VM policy is installed from this builder with no detections enabled, and it replaces
        // the process's current VM policy.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
    }

    private fun getPhotoFileName(): String {
        val date = Date(System.currentTimeMillis())
        // Uses the default locale and time zone, giving "IMG_" followed by the date and time
        // pattern, for example IMG_yyyyMMdd_HHmmss.
        val format = SimpleDateFormat("yyyyMMdd_HHmmss")
        return "IMG_" + format.format(date)
    }

    private fun initToolBar() {
        //toolbar设置标题
        tool_bar.title = ""
        tv_title.setText(R.string.add_people)

        fl_back.setOnClickListener {
            finish()
        }

        //把 toolbar 设置到Activity 中
        setSupportActionBar(tool_bar)
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, and downsampling lets the
     * pipeline decode large images at a smaller size.
     */
    private fun initFresco() {
        //初始化Fresco
        val config = ImagePipelineConfig.newBuilder(applicationContext)
            .setDownsampleEnabled(true)
            .setResizeAndRotateEnabledForNetwork(true)
            .setBitmapsConfig(Bitmap.Config.RGB_565)
            .build()
        Fresco.initialize(this, config)
    }
}
