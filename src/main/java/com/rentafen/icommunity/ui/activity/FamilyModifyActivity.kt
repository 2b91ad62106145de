/*
 * Lets the user edit one family member of a house: their name, phone, photo and relationship to
 * the house manager, then sends the changes to the server. onCreate sets things up in a fixed
 * order: initData builds the relationship list for the house purpose, initView fills the fields
 * from the "family" extra, and initListener wires the dialogs and the confirm button. The photo
 * comes from the album or the camera, each behind its own permission request, and onActivityResult
 * stores its URI in photoUri. On confirm, the fields are checked, the photo is encoded as two
 * Base64 strings, the chosen relationship is mapped back to its index in the full array, and
 * FamilyServer is called.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.ModifyUserRelationParam
import com.rentafen.icommunity.biz.response.Family
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.server.FamilyServer
import com.rentafen.icommunity.ui.dialog.RelationshipWithManagerSelectDialog
import com.rentafen.icommunity.ui.dialog.PhotoSourceDialog
import com.rentafen.icommunity.util.ActivityHelper
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil

import kotlinx.android.synthetic.main.activity_family_modify.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class FamilyModifyActivity : BaseActivity() {

    private val tag = "FamilyModifyActivity"

    private lateinit var family: Family
    private lateinit var house: House

    /**
     * Position in the filtered relationshipList, not in the full array. -1 means nothing is
     * chosen, and confirm refuses to send while it stays -1.
     */
    private var selectedIndex = -1
    /**
     * Set only in onActivityResult. While it is uninitialized, confirm sends empty photo strings.
     */
    private lateinit var photoUri: Uri

    private lateinit var relationshipList: ArrayList<String>

    private val relationshipDialog by lazy { RelationshipWithManagerSelectDialog(this) }
    private val familyServer by lazy { FamilyServer() }

    private fun initData() {
        house = intent.getSerializableExtra("house") as House
        // The full relationship array is trimmed to fit the house purpose. Any other purpose value
        // keeps every entry.
        relationshipList = resources.getStringArray(R.array.relationship_with_manager).toList() as ArrayList<String>
        when (house.housePurpose) {
            0 -> {
                // Indices are removed from highest to lowest so that each removal does not shift
                // the ones still to come. For purpose 0 the survivors are the entries first at 4
                // and 5, plus anything from 7 on.
                relationshipList.removeAt(6)
                relationshipList.removeAt(3)
                relationshipList.removeAt(2)
                relationshipList.removeAt(1)
                relationshipList.removeAt(0)
            }
            1 -> {
                relationshipList.removeAt(5)
                relationshipList.removeAt(4)
                relationshipList.removeAt(0)
            }
        }
        relationshipDialog.setList(relationshipList)
    }

    private fun initListener() {
        relationshipDialog.setOnRelationshipSelectListener(object :
            RelationshipWithManagerSelectDialog.OnRelationshipSelectListener {
            override fun onRelationshipSelected(position: Int) {
                // position refers to the filtered list shown in the dialog.
                tv_relationship_with_house_manager.text = relationshipList[position]
                tv_relationship_with_house_manager.setTextColor(resources.getColor(R.color.normal_text_color))
                selectedIndex = position
            }
        })
        ll_relationship_with_house_manager.setOnClickListener { relationshipDialog.show() }
        tv_confirm.setOnClickListener {
            val telphone = et_phone.text.toString()
            val userName = et_name.text.toString()
            // Name is required. Phone may be empty, but if given it must pass
            // ValidatorUtil.isPhone. A relationship must be selected.
            if (userName == "") {
                ToastUtil.show(this, R.string.hint_pls_enter_info)
                return@setOnClickListener
            }
            if (telphone != "" && !ValidatorUtil.isPhone(telphone)) {
                ToastUtil.show(this, R.string.hint_phone_error)
                return@setOnClickListener
            }
            if (selectedIndex == -1) {
                ToastUtil.show(this, R.string.hint_pls_select_relationship)
                return@setOnClickListener
            }

            // Both strings stay empty when no photo was picked. The server gets baseFileBase64
            // from the scaled image and base64 from the compressed copy.
            var base64 = ""
            var baseFileBase64 = ""
            if (::photoUri.isInitialized) {
                var bitmap = MediaStore.Images.Media.getBitmap(
                    contentResolver,
                    photoUri
                )
                bitmap = BitmapUtil.scaleBitmap(bitmap, 4)
                baseFileBase64 = BitmapUtil.toBase64(bitmap)
                var compressBitmap = BitmapUtil.compressToSize(
                    BitmapUtil.scaleBitmap(bitmap, 4),
                    8
                )
                // Repeats the scale and compress steps until the bitmap's allocated size is at
                // most 500000 bytes. A bitmap already under the limit is used as it is.
                while (compressBitmap.allocationByteCount > 500000) {
                    compressBitmap = BitmapUtil.scaleBitmap(compressBitmap, 2)
                    compressBitmap = BitmapUtil.compressToSize(compressBitmap, 8)
                }

                base64 = BitmapUtil.toBase64(compressBitmap)
            }

            // Map the selected entry back to its index in the full relationship array
            val chineseArray = resources.getStringArray(R.array.relationship_with_manager)
            val chineseList = chineseArray.toList()
            // The position in the full array is the value sent. The first equal label wins. If
            // none matches, the filtered position is kept.
            var fullIndex = selectedIndex
            // Example: if the filtered list for purpose 1 is missing entries 0, 4 and 5, filtered
            // position 0 is full index 1. That value, not selectedIndex, becomes the relation
            // type.
            for (i in 0 until chineseList.size) {
                if (chineseList[i] == relationshipList[selectedIndex]) {
                    fullIndex = i
                    break
                }
            }

            // Name and phone are read again from the fields, so the values sent are the ones that
            // were just validated.
            val param = ModifyUserRelationParam(
                family.id,
                et_name.text.toString(),
                et_phone.text.toString(),
                base64,
                baseFileBase64,
                fullIndex.toString()
            )
            familyServer.sendModifyUserRelationRequest(param,
                object : FamilyServer.OnModifyUserRelationListener {
                    override fun response(code: String, message: String) {
                        // The toast or finish() is posted to the main looper, so it runs on the UI
                        // thread whatever thread calls response. A code of "0" or "null" shows the
                        // server message and keeps the screen open. Any other code closes it.
                        Handler(Looper.getMainLooper()).post {
                            when (code) {
                                "0", "null" -> ToastUtil.show(this@FamilyModifyActivity, message)
                                else -> finish()
                            }
                        }
                    }
                })
        }
        et_name.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus)
                KeyboardUtil.hideKeyboard(this, v)
        }
        et_phone.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus)
                KeyboardUtil.hideKeyboard(this, v)
        }
        iv_fresco.setOnClickListener {
            // The dialog's two choices lead to separate permission checks, one for the album and
            // one for the camera.
            object : PhotoSourceDialog(this) {
                override fun onAlbumClick() {
                    requestAlbumPermission()
                }

                override fun onTakePhotoClick() {
                    requestTakePhotoPermission()
                }
            }.apply { show() }
        }
    }

    private fun openAlbum() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, 1004)
    }

    private fun takePhoto() {
        val intent = Intent(this, CameraActivity::class.java)
        startActivityForResult(intent, 1003)
    }

    /**
     * EasyPermissions calls this method again once request 1001 is granted, so openAlbum runs
     * without another tap. This depends on the forwarding in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(1001)
    private fun requestAlbumPermission() {
        val perms = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            openAlbum()
        } else {
            EasyPermissions.requestPermissions(this,
                resources.getString(R.string.hint_album_require_permission), 1001, *perms)
        }
    }

    @AfterPermissionGranted(1000)
    private fun requestTakePhotoPermission() {
        val perms = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            takePhoto()
        } else {
            EasyPermissions.requestPermissions(this,
                resources.getString(R.string.hint_take_photo_require_permission), 1000, *perms)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes results to EasyPermissions, which triggers the @AfterPermissionGranted methods
        // for codes 1000 and 1001.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun initToolBar() {
        tool_bar.title = ""
        tv_title.setText(R.string.modify_people)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
    }

    // Lets file:// URIs be handed to other apps
    private fun initPhotoError() {
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
    }

    private fun initView() {
        familyServer.initContext(this)
        // initView must run after initData, because it looks up selectedIndex in relationshipList.
        family = intent.getParcelableExtra("family")
        et_name.setText(family.userName)
        et_phone.setText(family.telphone)
        iv_fresco.setImageURI(family.imageUrl)
        val array = resources.getStringArray(R.array.relationship_with_manager)
        // family.type is an index into the full array. toInt() throws if it is not numeric.
        tv_relationship_with_house_manager.text = array[family.type.toInt()]
        tv_relationship_with_house_manager.setTextColor(resources.getColor(R.color.normal_text_color))
        // If the stored relationship was removed for this house purpose, indexOf gives -1, and the
        // user must pick again before confirming.
        selectedIndex = relationshipList.indexOf(array[family.type.toInt()])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco has to be initialized before setContentView inflates the layout that holds the
        // Fresco image view.
        Fresco.initialize(this)
        setContentView(R.layout.activity_family_modify)
        setStatusBarLightMode(this)
        initPhotoError()
        initToolBar()
        initData()
        initView()
        initListener()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs for every result, including cancelled ones, and acts on the URI left by the
        // previous pick. It runs before photoUri is replaced below.
        if (::photoUri.isInitialized) {
            ActivityHelper.compressAndSave(this, photoUri)
        }
        when (requestCode) {
            1003 -> {
                // A missing intent or missing "url" extra ends processing and leaves the previous
                // photo in place.
                val url = data?.getStringExtra("url") ?: return
                photoUri = Uri.parse("file:///$url")
                iv_fresco.setImageURI(photoUri)
            }
            1004 -> {
                if (data == null) return
                val imageUri = data.data
                iv_fresco.setImageURI(imageUri)
                iv_fresco.visibility = View.VISIBLE
                // For a pick, data.data is the chosen image's URI. It is shown right away and kept
                // for encoding on confirm.
                photoUri = imageUri
            }
        }
    }
}
