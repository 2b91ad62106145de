package com.rentafen.icommunity.ui.activity

/**
 * Takes a photo into a new picture file and returns its path as "url" (PhotoManageActivity
 * started with no extras)
 */
class CameraActivity : PhotoManageActivity()
