package com.rentafen.icommunity.config

/**
 * 定义应用中的 API 路径
 */
object ApiUrls {
    /**
     * 基础服务域名 serverUrl
     */
    var serverUrl = "http://192.168.1.16:8072/"
        /**
         * This setter is private, so only ApiUrls can assign serverUrl. Nothing in this object
         * reassigns it, so it always keeps this literal. The trailing slash lets relative paths be
         * appended directly.
         */
        private set
    /**
     * Follows the same rule as serverUrl. Only this object may assign it, and the trailing slash
     * is kept so paths can be appended.
     */
    var devServerUrl = "http://192.168.101.95:8081/"
        private set

    /**
     * Ends with a slash, so each endpoint below appends its path without one, giving for example
     * "…/icp/app/userRegister/out". It must stay declared above every property that interpolates
     * it, because object properties initialize in declaration order. It is read from the system
     * property "icommunity.baseUrl" (e.g. a local stand-in server), with the given URL as default.
     * The endpoint strings are built once, when ApiUrls is first accessed, and never change after
     * that.
     */
    private val baseUrl: String = System.getProperty("icommunity.baseUrl", "https://app.community.example/icp/app/")

    /*
    天气
     */
    var weatherUrl = "http://t.weather.sojson.com/api/weather/city/101030100"
        /**
         * This is a complete request address that does not depend on baseUrl. Nothing is appended
         * to it, so a different location needs a different literal here.
         */
        private set

    // 用户登录
    val userLoginUrl = "${baseUrl}userRegister/noLogin/login"
    // 人脸、指纹登录
    val faceOrFingerLoginUrl = "${baseUrl}userRegister/noLogin/LoginByFaceOrFinger"
    // 用户注册
    val userRegisterUrl = "${baseUrl}userRegister/noLogin/register"
    // 发送验证码
    val sendSmsUrl = "${baseUrl}userRegister/noLogin/sendMsg"
    // 更新手机号
    val updatePhoneUrl = "${baseUrl}userRegister/updateTelPhone"
    // 修改密码
    val updatePasswordUrl = "${baseUrl}userRegister/updatePassword"
    // 用户登出
    val logoutUrl = "${baseUrl}userRegister/out"
    // 更新用户昵称
    val updateNickNameUrl = "${baseUrl}userRegister/updateNickName"
    // 更新用户头像
    val updateHeadImageUrl = "${baseUrl}userRegister/updateHeadImage"
    // 获取用户个人二维码
    val qrCodeUrl = "${baseUrl}userRegister/getQRCode"
    // 意见反馈
    val feedbackUrl = "${baseUrl}feedback/save"
    // 保存用户房屋
    val saveOrUpdateHouseUrl = "${baseUrl}userHouse/saveOrUpdate"
    // 审核申报
    val approveDeclareUrl = "${baseUrl}declare/approve"
    // 检查用户房屋是否绑定
    val checkHouseBoundUrl = "${baseUrl}userHouse/checkUserHouseIsBound"
    // 用户房屋列表
    val findAllUserHouseUrl = "${baseUrl}userHouse/findAllUserHouse"
    // 按类型查询用户房屋
    val findUserHouseByTypeUrl = "${baseUrl}userHouse/findUserHouseByType"
    // 获取用户已绑定房屋身份类型
    val findUserTypeByHouseIdUrl = "${baseUrl}userHouse/findUserTypeByHouseId"
    // 获取审批数量
    val approveCountUrl = "${baseUrl}userHouse/getApproveCount"
    // 小区人口数量
    val userCountByCommunityUrl = "${baseUrl}userHouse/getUserCountByCommunity"
    // 用户房屋查询列表
    val userHouseUrl = "${baseUrl}userHouse"
    // 更新房屋信息
    val updateHouseUrl = "${baseUrl}communityHouse/updateHouse"
    // 维修申报列表
    val repairListUrl = "${baseUrl}repair/getRepairList"
    // 维修申报类型列表
    val repairTypeUrl = "${baseUrl}repair/getRepairType"
    // 插入维修申报信息
    val insertRepairUrl = "${baseUrl}repair/insertRepairInfo"
    // 异常维修
    val addRepairLockUrl = "${baseUrl}lock/add/repair"
    // 异常维修查询
    val queryRepairUrl = "${baseUrl}lock/queryRepair"
    // 设备详情查询
    val queryLockUrl = "${baseUrl}lock/query"
    // 添加邀请房屋信息
    val addInviteHouseUrl = "${baseUrl}inviteHouse/addInviteHouse"
    // 邀请房屋历史
    val inviteHistoryUrl = "${baseUrl}inviteHouse/findInviteHistoryByHouseId"
    // 房屋被邀请信息
    val invitedByHouseUrl = "${baseUrl}inviteHouse/findInvitedByHouseId"
    // 车辆列表查询
    val vehicleListUrl = "${baseUrl}vehicle/listVehicles"
    // 车辆信息更新/保存
    val saveVehicleUrl = "${baseUrl}vehicle/saveVehicle"
    // 删除车辆绑定关系
    val deleteVehicleHouseUrl = "${baseUrl}vehicleHouse/delete"
    // 获取车辆房屋关系明细
    val vehicleHouseDetailUrl = "${baseUrl}vehicleHouse/getVehicleHouseDetail"
    // 获取锁信息
    val getLockUrl = "${baseUrl}house/getLock"
    // 获取区/县列表
    val findAllAreaUrl = "${baseUrl}area/findAll"
    // 根据区/县获取小区列表
    val findCommunityByAreaUrl = "${baseUrl}community/findByAreaId"
    // 根据小区Id获取房屋列表
    val findAllCommunityHouseUrl = "${baseUrl}communityHouse/findAllByCommunityId"
    // 根据片区Id获取期数列表
    val findAllCommunityStageUrl = "${baseUrl}communityStage/findAllByAreaId"
    // 根据小区期数Id获取楼号列表
    val findAllBuildUrl = "${baseUrl}build/findAllByCommunityStageId"
    // 根据楼号Id获取单元号列表
    val findAllBuildUnitUrl = "${baseUrl}buildUnit/findAllByBuildId"
    // 根据单元号Id获取房屋号列表
    val findAllHouseByBuildUnitUrl = "${baseUrl}communityHouse/findAllByBuildUnitId"
    // 区域查询
    val areaQueryUrl = "${baseUrl}areaConfig/query/area"
    // 房屋关联关系列表
    val userRelationListUrl = "${baseUrl}userRelation/getUserRelationList"
    // 插入房屋关联关系
    val insertUserRelationUrl = "${baseUrl}userRelation/insertUserRelation"
    // 删除房屋关联关系
    val deleteUserRelationUrl = "${baseUrl}userRelation/deleteUserRelation"
    // 更新房屋关联关系
    val updateUserRelationUrl = "${baseUrl}userRelation/updateUserRelation"
    // 查询帮扶列表
    val helpListUrl = "${baseUrl}help/getHelpList"
    // 求助基础信息查询
    val helpContactListUrl = "${baseUrl}helpContact/getHelpContactList"
    // 获取新闻列表
    val newsListUrl = "${baseUrl}helpContact/getNewsList"
    // 获取轮播图列表
    val bannerListUrl = "${baseUrl}banner/getBannerList"
    //获取小区模块列表
    val modulesUrl = "${baseUrl}community/module/queryModules"
    // 消息详情
    val messageInfoUrl = "${baseUrl}messageInfo"
    // 获取最新消息
    val newestMessageUrl = "${baseUrl}messageInfo/findNewestMessageInfo"
    /****
     * 人脸录入
     ****/
    // 获取人脸ID
    val faceIdUrl = "${baseUrl}userInfo/verifyIdentity/getFaceId"
    // 更新人脸库用户图像
    val updateUserInfoImgUrl = "${baseUrl}userInfo/verifyIdentity/updateUserInfoImg"
    // 人脸图片下载
    val userInfoImgUrl = "${baseUrl}userInfo/verifyIdentity/userInfoImg"
    //是否已认证
    val authenticationUrl="${baseUrl}userInfo/hasAuthentication"
    //是否已注册
    val isRegisterUrl="${baseUrl}userInfo/isRegister"

    //版本
    val versionUrl = "${baseUrl}version/getVersion"

    //一览展示
    var userAgreementUrl ="http://obs.cn-north-4.myhuaweicloud.com/community-pages/1625559470019_180.html"
        /**
         * These are absolute page addresses that are not built from baseUrl, so changing baseUrl
         * leaves them untouched. Only this object can reassign them.
         */
        private set
    var privacyPolicyUrl ="http://obs.cn-north-4.myhuaweicloud.com/community-pages/1625559568051_470.html"
        private set

    //家园门户网页版地址
    var homePortalUrl ="http://www.community.example/home/index.html"
        /**
         * This address is also absolute and independent of baseUrl. Other code can read it but
         * cannot assign it.
         */
        private set


    /***********
     * 门锁
     ***********/
    // 添加锁
     val addLockUrl = "${baseUrl}lock/add"
    // 获取可添加锁列表
     val queryApplyUrl = "${baseUrl}lock/queryApply"
    // 获取已绑定门锁列表
    val queryLockListUrl = "${baseUrl}lock/queryLock"
    // 锁解绑/重置
    val operateLockUrl = "${baseUrl}lock/operate"
    // 门锁开锁
    val unlockUrl = "${baseUrl}lock/unlock"
    // 我的房产【所有房屋】
    val myHouseUrl = "${baseUrl}communityHouse/query/myHouse"
    // 门锁绑定房屋列表
    val bindHouseLockUrl = "${baseUrl}communityHouse/query/lock/bindHouse"
    // 锁预约-日期列表
    val orderDateUrl = "${baseUrl}order/date"
    // 锁预约-时间列表
    val orderTimeUrl = "${baseUrl}order/time"
    // 协议查询
    val lockProtocolUrl = "${baseUrl}lock/query/protocol"

    /***********
     * 房屋租赁
     ***********/
    // 查询房屋租赁列表
    val queryRentHouseUrl = "${baseUrl}rentHouse/queryRentHouse"
    // 新增房屋租赁信息
    val saveRentHouseUrl = "${baseUrl}rentHouse/saveOrUpdateRentHouse"
    // 新增房客申请登记
    val insertRentUserUrl = "${baseUrl}rentHouse/insertRentUser"
    // 删除房客申请登记
    val deleteRentUserUrl = "${baseUrl}rentHouse/deleteRentUser"
    // 房客离开房屋
    val checkOutRentUrl = "${baseUrl}rentHouse/checkOut"
    // 获取房屋租赁详情
    val rentHouseDetailUrl = "${baseUrl}rentHouse/detail"

    /***********
     * 投诉
     ***********/
    // 查询投诉分类
    val complainTreeUrl = "${baseUrl}complain/dic/getTree"
    // 新增投诉
    val saveComplainUrl = "${baseUrl}complain/saveOrUpdate"
    // 投诉列表
    val complainListUrl = "${baseUrl}complain/queryList"
    // 投诉详情
    val complainDetailUrl = "${baseUrl}complain/detail"

    /***********
     * 申报
     ***********/
    // 新增申报
    val saveDeclareUrl = "${baseUrl}declare/saveOrUpdate"
    // 申报列表
    val declareListUrl = "${baseUrl}declare/queryDeclareList"
    // 申报详情
    val declareDetailUrl = "${baseUrl}declare/queryDetail"

    // 蓝牙开锁
    val bluetoothOpenUrl = "${baseUrl}userHouse/bluetoothOpen"
}
