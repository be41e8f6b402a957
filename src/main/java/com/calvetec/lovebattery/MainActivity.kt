/*
 * Connects a Flutter UI to native Android over the "MEETINGTALK" method channel. It answers calls
 * for a phone number, device identifiers, a chosen Google account name, the seconds since a stored
 * receive time, and a runtime-permission check. Calls that need the user or background work keep
 * their MethodChannel.Result in a field, and a later callback answers through it:
 * onRequestPermissionsResult, onActivityResult, an advertising-ID task's onPostExecute or a
 * handler poll. On Q and later, identifiers come from the advertising ID cached in "myPref" under
 * "googleadid". On older releases they come from telephony data hashed into UUIDs.
 */
package com.calvetec.lovebattery

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.calvetec.lovebattery.firebase.FirebaseMessagePlugin
import com.calvetec.lovebattery.util.PreferenceMgr
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.util.UUID

/**
 * Each Result field holds at most one pending reply, so a repeat call of the same method before
 * its callback runs replaces the stored Result, and the callback answers only the latest one.
 */
class MainActivity: FlutterActivity() {

    companion object {
        /**
         * Assigned in onCreate and set back to null in onDestroy, so it reads null whenever no
         * activity is live.
         */
        var instance: MainActivity? = null
        fun getGetInstance(): MainActivity? {
            return instance
        }
    }

    // The pending "permission" reply
    private var _result:MethodChannel.Result? = null
    // The pending "PHONENUMBER" reply while READ_PHONE_STATE is asked for
    private var _resultPhone:MethodChannel.Result? = null

    //googlead용
    private var _resultImei:MethodChannel.Result? = null
    /**
     * Pending "UDID" reply, answered by GoogleAppIdTask2.onPostExecute.
     */
    private var _resultUdid:MethodChannel.Result? = null

    //구글 계정확인을 위한 result
    private var _resultAccount:MethodChannel.Result? = null


    /**
     * A MethodChannel only receives calls sent under the same name, so the Dart side must use this
     * exact string.
     */
    private val CHANNEL = "MEETINGTALK"
    /**
     * Routes the READ_PHONE_STATE answer in onRequestPermissionsResult to _resultPhone. It is kept
     * apart from 1000, which every checkPermission request uses.
     */
    private val PERMISSION_READ_STATE = 3000
    /**
     * Matched in onActivityResult to tell the account chooser's result from any other.
     */
    private val GOOGLE_ACCOUNT_REQ = 10000

    /**
     * Bound to the main looper, so the notification poll in checkNotification runs on the UI
     * thread, where Result replies are sent.
     */
    val mainHandler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Published for getGetInstance; onDestroy resets it.
        instance = this

        //Notification 모두 제거
        val notificationManager: NotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each launch of the activity clears every notification this app has posted.
        notificationManager.cancelAll()
    }

    override fun onDestroy() {
        instance = null
        // Stops the notification poll of a "permission" call.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Attaches FirebaseMessagePlugin to this engine before the channel handler below is set.
        flutterEngine.plugins.add(FirebaseMessagePlugin())
        // Screenshots and screen recording start blocked. Only "chatpage_open" clears the flag,
        // and "chatpage_out" sets it again.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Branches that wait for the user or for a background lookup store result in a field
        // instead of answering before they return.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "PHONENUMBER" -> {
                        //전화번호 리턴
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // From Android 12 (S) on, the fixed string is returned without
                            // touching telephony or asking for permission.
                            result.success("11111111111")
                        } else {
                            try {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    // onRequestPermissionsResult answers once the user has chosen.
                                    _resultPhone = result
                                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), PERMISSION_READ_STATE)
                                } else {
                                    val telephony = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                                    // getLine1Number may return null when the number is
                                    // unavailable, and that value goes to Dart as it is.
                                    result.success(telephony.line1Number)
                                }
                            } catch (e: Exception) {
                                // Any exception, such as a SecurityException from the telephony
                                // call, falls back to the same fixed string as on S.
                                result.success("11111111111")
                            }
                        }
                    }
                    "IMEI" -> {
                        //디바이스 고유키 리턴
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Q and later, the cached advertising ID is the device key. An
                            // empty cache, "" being getAndroidId's default, starts a background
                            // fetch.
                            val now_gaid = getAndroidId()
                            if(TextUtils.isEmpty(now_gaid)){
                                // Kept apart from _resultUdid so a pending "UDID" call cannot replace
                                // this pending reply.
                                _resultImei = result
                                val ggTask = GoogleAppIdTask1(this)
                                // AsyncTask runs doInBackground off the main thread and
                                // onPostExecute back on it, where _resultImei gets its answer.
                                ggTask.execute()
                            }else{
                                result.success(now_gaid)
                            }
                        } else {
                            // Before Q, getDeviceIMEI gives the telephony device ID if
                            // READ_PHONE_STATE is granted, otherwise the cached advertising ID.
                            val deviceImei = getDeviceIMEI(this)
                            result.success(deviceImei)
                        }
                    }
                    "UDID" -> {
                        // Only the pre-Q branch assigns this.
                        val deviceUDId:String
                        //디바이스 UDID 리턴
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val now_gaid = getAndroidId()
                            if(TextUtils.isEmpty(now_gaid)){
                                // GoogleAppIdTask2 fetches and caches the ID, then answers this.
                                _resultUdid = result
                                val ggTask = GoogleAppIdTask2(this)
                                ggTask.execute()
                            }else{
                                result.success(now_gaid)
                            }
                        }else{
                            // Before Q the value is a UUID built by getDeviceUUID from device
                            // name, device ID and serial.
                            deviceUDId = getDeviceUUID(this)
                            result.success(deviceUDId)
                        }
                    }
                    "UDID_PHONE" -> {
                        //디바이스 UDID 리턴
                        val phone:String = call.argument<String>("phone")!!
                        // The result depends only on String.hashCode of the phone text and its
                        // reverse, so the same phone always maps to the same UUID.
                        result.success(getUUIDFromPhone(this, phone))
                    }
                    "chatpage_open" ->{
                        //네이티브 화면 캡쳐 가능하게 함
                        this.window.clearFlags (WindowManager.LayoutParams.FLAG_SECURE)
                    }
                    "chatpage_out" ->{
                        //네이티브 화면 캡쳐 막음
                        this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                    "account_email" ->{
                        //기기에등록된 google 계정
                        _resultAccount = result
                        // The arguments offer only "com.google" accounts, and
                        // alwaysPromptForAccount true shows the chooser even when one account
                        // exists. onActivityResult sends the pick back.
                        startActivityForResult(
                            AccountManager.newChooseAccountIntent(
                                null, null, arrayOf("com.google"), true, null, null, null, null),
                            GOOGLE_ACCOUNT_REQ
                        )
                    }
                    "current_time" ->{
                        val pref = PreferenceMgr(applicationContext)
                        // Read as epoch milliseconds stored as text; "0" when the key is unset.
                        val msgReceiveTime:String = pref.getValue("RECV_TIME", "0")
                        // toLong throws NumberFormatException if the stored text is not a whole
                        // number.
                        val lastMessageStamp = msgReceiveTime.toLong()
                        val currentTimeStamp = System.currentTimeMillis()
                        // Example: RECV_TIME 1000000 and now 1090500 give 90500 ms, and integer
                        // division by 1000 gives 90 seconds, with the remainder dropped.
                        val currentTimeSecond = (currentTimeStamp - lastMessageStamp)/1000
                        // Sent to Dart as a decimal string, not as a number.
                        result.success(""+currentTimeSecond.toInt())
                    }
                    "permission" ->{
                        // checkPermission, onRequestPermissionsResult and checkNotification all
                        // answer through this field.
                        _result = result
                        checkPermission()
                    }
                    else -> result.notImplemented()
                }

            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the account chooser's request code is handled here.
        if (requestCode == GOOGLE_ACCOUNT_REQ ) {
            if(resultCode == Activity.RESULT_OK) {
                // KEY_ACCOUNT_NAME carries the chosen account's name.
                _resultAccount!!.success(data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
            }else {
                // Any result other than RESULT_OK, such as backing out of the chooser, closes the
                // activity.
                finish()
            }
        }
    }

    /**
     * Uses Build.getSerial from O on, which throws SecurityException without the needed
     * permission, and Build.SERIAL before O. Any exception makes it return the four-letter text
     * "null", so a caller never sees an exception from it.
     */
    fun getSerialNumber(): String? {
        var serialNumber: String? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialNumber = Build.getSerial()
            } else {
                serialNumber = Build.SERIAL
            }
            return serialNumber
        } catch (all: Exception) {
            System.err.println(("getSerialNumber failed, it probably should not be used: "
                    + all.message))
            return "null"
        }
    }

    /**
     * Example for "12": its hashCode is 49*31+50 = 1569, and the hashCode of "21" is 50*31+49 =
     * 1599. That gives the bits UUID(1599, 1569 shl 32 or 1569). A negative hash sign-extends in
     * toLong, so or-ing it fills the upper half with ones.
     */
    fun getUUIDFromPhone(context: Context, phone: String):String{
        try{
            val reversedPhone:String = phone.reversed()
            Log.e("abcdefg","serialnumber="+phone)
            val mostSigBits = reversedPhone.hashCode().toLong()
            val leastSigBits = phone.hashCode().toLong() shl 32 or phone.hashCode().toLong()
            return UUID(mostSigBits, leastSigBits).toString()
        }catch (e:Exception){
            // Any exception yields the fixed text "TABLET".
            return "TABLET"
        }
    }

    /**
     * Without READ_PHONE_STATE the result is "NOT_IME_" plus getDeviceName, for example
     * "NOT_IME_Maker-M1". With the permission it is a UUID: the high 64 bits are the name's hash,
     * and the low 64 bits are the device-ID hash shifted left 32 and or-ed with the serial hash.
     */
    fun getDeviceUUID(context: Context):String{
        try{
            val deviceName = getDeviceName()
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "NOT_IME_"+deviceName
            }
            // Prefixing "" turns a null device ID into the text "null", so hashCode always has a
            // string to work on.
            val imeStr = ""+getDeviceIMEI(context)
            var serialNumber =getSerialNumber()
            // A null serial is hashed as the text "null", the same as getSerialNumber's failure
            // value.
            if(serialNumber == null){
                serialNumber = "null"
            }
            Log.e("abcdefg","serialnumber="+serialNumber)
            // Use the Tablet DeviceName, IMEI, SerialNumber
            return UUID(deviceName.hashCode().toLong(), imeStr.hashCode().toLong() shl 32 or serialNumber.hashCode().toLong()).toString()
        }catch (e:Exception){
            return "TABLET"
        }
    }

    /**
     * startsWith is case-sensitive. Manufacturer "maker" with model "maker M1" gives "Maker M1",
     * while model "M1" gives "Maker-M1".
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + "-" + model
        }
    }

    /**
     * Null or empty input gives "". Otherwise only the first character is upper-cased, so "maker"
     * becomes "Maker" and "Maker" is returned unchanged.
     */
    fun capitalize(s: String?): String {
        if (s == null || s.length == 0) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    /**
     * With READ_PHONE_STATE it returns TelephonyManager.getDeviceId. Without it, or on any
     * exception, it returns the cached advertising ID, which is "" until a fetch task has stored
     * one.
     */
    fun getDeviceIMEI(context: Context): String? {
        try {
            val permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                return telephonyManager.deviceId
            } else {
                return getAndroidId()
            }
        } catch (ex: Exception) {
            return getAndroidId()
        }
    }

    /**
     * Reads the advertising ID cached by GoogleAppIdTask1 or GoogleAppIdTask2, and returns ""
     * until one has been stored.
     */
    fun getAndroidId(): String? {
        val preferences = getSharedPreferences("myPref", MODE_PRIVATE)
        return preferences.getString("googleadid", "")
    }

    /**
     * Three tiers are checked: TIRAMISU and later, S up to TIRAMISU, and below S. If any listed
     * permission is missing, all of them are requested with code 1000. When all are granted, the S
     * and later tiers answer "success" at once, but the pre-S tier first requires notifications
     * through checkNotification.
     */
    private fun checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                // 거부 권한이 있을 때
                val permission_list = arrayOf(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                )
                // The reply to _result comes later from onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permission_list, 1000)
            } else {
                // 승인 권한 있을 때
                _result!!.success("success")
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // BLUETOOTH_CONNECT is a runtime permission from S on, so it joins the storage
            // permissions here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                // 거부 권한이 있을 때
                val permission_list = arrayOf(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                )
                ActivityCompat.requestPermissions(this, permission_list, 1000)
            } else {
                // 승인 권한 있을 때
                _result!!.success("success")
            }
        }else{
            // Below S, READ_PHONE_STATE takes the place of BLUETOOTH_CONNECT in the set.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
            ) {
                // 거부 권한이 있을 때
                val permission_list = arrayOf(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.RECORD_AUDIO
                )
                ActivityCompat.requestPermissions(this, permission_list, 1000)
            } else {
                // 승인 권한 있을 때
                checkNotification()
            }
        }

    }

    /**
     * Two request codes are handled: 1000 from checkPermission and PERMISSION_READ_STATE from
     * "PHONENUMBER". Any other code is ignored after the super call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every request in checkPermission uses 1000. Any entry other than PERMISSION_GRANTED
        // shows the toast and answers "denied". An empty grantResults skips the loop and goes on
        // to the notification check.
        if(requestCode == 1000){
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.str_permission_denied), Toast.LENGTH_SHORT).show()
                    _result?.success("denied")
                    return
                }
            }
            checkNotification()
        } else if (requestCode == PERMISSION_READ_STATE) {
            // Granted gives the line number; denied, like a failed read, the fixed string.
            try {
                val telephony = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                _resultPhone?.success(if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) telephony.line1Number else "11111111111")
            } catch (e: Exception) {
                _resultPhone?.success("11111111111")
            }
        }
    }

    /**
     * Answers _result with "success" either at once or, when notifications are off, from a poll
     * that repeats until they are on.
     */
    private fun checkNotification(){
        // act is this activity; each poll reads it again.
        var act = this.getActivity()
        if (isNotificationChannelEnabled(act) == false) {
            // 다시 권한을 요청할 UI 필요

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // createNotificationChannel is only reached from O on, where channels exist, and
                // creating "notify_love" again when it already exists adds no second channel.
                val notificationChannel = NotificationChannel("notify_love", "your channel name", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Poll every second until the user enables notifications (for the channel from O on).
            // The poll answers the call that started it, whatever calls come meanwhile.
            val pending = _result
            val r: Runnable = object : Runnable {
                override fun run() {
                    act = this@MainActivity.getActivity()
                    val isEnable:Boolean = isNotificationChannelEnabled(act)
                    if(isEnable){
                        // Nothing is posted again after this, so the poll ends once the reply is
                        // sent.
                        pending!!.success("success")
                    }else{
                        // Retries in 1000 ms. Only enabled notifications or onDestroy's
                        // removeCallbacksAndMessages ends the loop.
                        mainHandler.postDelayed(this, 1000)
                    }
                }
            }
            // The first check runs on a later main-loop pass, not inside this call.
            mainHandler.post(r)

        } else {
            // Notifications were already on, so the reply goes out at once.
            _result!!.success("success")
        }
    }

    /**
     * From O on, it is true only if the channel "notify_love" exists and notifications are enabled
     * for the app as a whole. Below O only the app-wide switch counts. A channel that was never
     * created gives false, which is why checkNotification creates it before polling.
     */
    private fun isNotificationChannelEnabled(context: Context): Boolean {
        var isEnable = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty("notify_love")) {
                val mNotificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notificationChannel: NotificationChannel? = mNotificationManager.getNotificationChannel("notify_love")
                if (notificationChannel != null) {
                    isEnable = (notificationChannel != null
                            && NotificationManagerCompat.from(getActivity()).areNotificationsEnabled())
                }
            }
        } else {
            isEnable = NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        return isEnable

    }

    /**
     * Fetches the advertising ID for a pending "IMEI" call. If the ID is not empty it is cached
     * and sent to _resultImei; otherwise a toast is shown and _resultImei gets error ERR_019.
     */
    private class GoogleAppIdTask1(private var activity: MainActivity?) :
        AsyncTask<Void?, Void?, String>() {

        protected override fun doInBackground(vararg params: Void?): String {
            var googleAdId: String? = null
            try {
                if (activity != null) {
                    // getAdvertisingIdInfo blocks on I/O, so it may only run here, off the main
                    // thread.
                    val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity!!)
                    googleAdId = idInfo.id
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            }
            // A null ID, or any of the four caught failures, becomes "", which onPostExecute turns
            // into ERR_019.
            return googleAdId ?: ""
        }

        override fun onPostExecute(googleAdId: String?) {
            if (!TextUtils.isEmpty(googleAdId)) {
                val preferences = if (activity != null) {
                    activity!!.getSharedPreferences("myPref", MODE_PRIVATE)
                } else  {
                    null
                }

                // commit writes the preferences file at once, so later "IMEI" or "UDID" calls find
                // the ID through getAndroidId and skip the fetch.
                preferences?.edit()?.putString("googleadid", googleAdId)?.commit()
                // With a null activity the ID is neither stored nor sent.
                activity?._resultImei?.success(googleAdId)
            } else {
                Toast.makeText(activity, "NOT GAID. ERR_019 고객센터로 문의해주세요.", Toast.LENGTH_LONG).show()
                // The error carries code "ERR_019" and message "NOT GAID" with no details.
                activity?._resultImei?.error("ERR_019", "NOT GAID", null)
            }
        }
    }

    /**
     * Same as GoogleAppIdTask1, but replies through _resultUdid for "UDID".
     */
    private class GoogleAppIdTask2(private var activity: MainActivity?) :
        AsyncTask<Void?, Void?, String>() {

        /**
         * Identical lookup to GoogleAppIdTask1.doInBackground, with the same "" result on failure.
         */
        protected override fun doInBackground(vararg params: Void?): String {
            var googleAdId: String? = null
            try {
                if (activity != null) {
                    val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity!!)
                    googleAdId = idInfo.id
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            }
            return googleAdId ?: ""
        }

        override fun onPostExecute(googleAdId: String?) {
            if (!TextUtils.isEmpty(googleAdId)) {
                val preferences = if (activity != null) {
                    activity!!.getSharedPreferences("myPref", MODE_PRIVATE)
                } else  {
                    null
                }
                // Stored under the same "googleadid" key as GoogleAppIdTask1, so a fetch by either
                // task fills the cache for both "IMEI" and "UDID".
                preferences?.edit()?.putString("googleadid", googleAdId)?.commit()
                activity?._resultUdid?.success(googleAdId)
            } else {
                Toast.makeText(activity, "NOT GAID. ERR_019 고객센터로 문의해주세요.", Toast.LENGTH_LONG).show()
                // Same ERR_019 error as GoogleAppIdTask1, sent to the pending "UDID" reply
                // instead.
                activity?._resultUdid?.error("ERR_019", "NOT GAID", null)
            }
        }
    }
}
