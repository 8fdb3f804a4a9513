/*
 * Groups extension helpers for JSON request bodies, discovery of installed UPI apps, progress bar
 * tinting, keyboard hiding, pulling error messages out of JSON responses, checks on email, name
 * and UPI ID input, toasts and click listeners. Keyboard hiding chains private helpers: it walks
 * the view's context up to its AppCompatActivity, compares the visible window frame with the
 * content root's position, and only then asks InputMethodManager to hide the keyboard. The only
 * state is the ratio constant.
 */
package com.bralario.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.bralario.data.model.UpiApps
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.regex.Pattern

object Helper {
    /**
     * The keyboard is treated as open when the hidden height exceeds 15% of the root view height.
     */
    private const val KEYBOARD_MIN_HEIGHT_RATIO = 0.15

    fun <K, V> Map<K, V>.formatPostData(): RequestBody {
        // Gson turns the map into a JSON object string, sent with an application/json content
        // type.
        return Gson().toJson(this)
            .toRequestBody("application/json".toMediaTypeOrNull())
    }

    @SuppressLint("QueryPermissionsNeeded")
    fun Context.getUpiApps(): ArrayList<UpiApps> {
        val appList = ArrayList<UpiApps>()
        val upiPayIntent = Intent(
            Intent.ACTION_VIEW, null
        )
        upiPayIntent.data = Uri.parse("upi://pay")
        val activities: List<ResolveInfo>
        // API 33 and up take the flag as a ResolveInfoFlags object, API 23 to 32 take the int
        // MATCH_ALL, and older versions query with no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activities = packageManager.queryIntentActivities(
                upiPayIntent,
                PackageManager.ResolveInfoFlags.of(
                    PackageManager.MATCH_ALL.toLong()
                )
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activities = packageManager.queryIntentActivities(
                upiPayIntent,
                PackageManager.MATCH_ALL
            )
        } else {
            activities = packageManager.queryIntentActivities(
                upiPayIntent,
                0
            )
        }
        // No de-duplication is done, so a package with two matching activities yields two entries.
        for (resolveInfo in activities) {
            val appName = resolveInfo.loadLabel(packageManager).toString()
            val appPackageName = resolveInfo.activityInfo.packageName
            val icon = resolveInfo.loadIcon(packageManager)
            appList.add(UpiApps(appName, appPackageName, icon))
        }
        return appList
    }


    fun ProgressBar.changeColor(colorInt: Int) {
        try {
            val progressDrawable: Drawable = this.indeterminateDrawable
            progressDrawable.setTint(colorInt)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun View.hideKeyboard() {
        getActivity(this)?.let { activity ->
            if (isKeyboardVisible(activity))
                (activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(applicationWindowToken, 0)
        }
    }

    // The keyboard counts as visible when it covers more than the minimum share of the screen height
    private fun isKeyboardVisible(activity: Activity): Boolean {
        val r = Rect()

        val activityRoot = getActivityRoot(activity)

        activityRoot.getWindowVisibleDisplayFrame(r)

        val location = IntArray(2)
        getContentRoot(activity).getLocationOnScreen(location)
        // The content view's top on screen is subtracted below so that space above the content is
        // not counted as keyboard.
        val contentViewTop = location[1]

        val screenHeight = activityRoot.rootView.height
        // Example: a 2000 px screen, a 1200 px visible frame and an 80 px content top give 720,
        // which is above 2000 * 0.15 = 300, so the keyboard counts as visible.
        val heightDiff = screenHeight - r.height() - contentViewTop
        return (heightDiff > screenHeight * KEYBOARD_MIN_HEIGHT_RATIO)
    }

    private fun getActivity(view: View): AppCompatActivity? {
        var context = view.context
        // Unwraps nested ContextWrapper layers until an AppCompatActivity is found and returns
        // null for other contexts, in which case hideKeyboard does nothing.
        while (context is ContextWrapper) {
            if (context is AppCompatActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    private fun getActivityRoot(activity: Activity): View {
        return getContentRoot(activity).rootView

    }

    private fun getContentRoot(activity: Activity): ViewGroup {
        return activity.findViewById(android.R.id.content)

    }

    fun String?.getMessage(): String {
        // Fallback for null, blank or non-JSON input, because JSONObject throws on those and the
        // exception is ignored.
        var msg = "Try again"
        try {
            val data = JSONObject(this.removeNulls())

            if (data.has("message")) msg = data.getString("message")
            // Checked after message, so when both keys exist the error value wins:
            // {"message":"a","error":"b"} gives b.
            if (data.has("error")) msg = data.getString("error")
        } catch (ignored: Exception) {
        }
        return msg
    }

    fun String?.removeNulls(): String {
        return this?.trim() ?: ""
    }

    fun String.isValidEmail(): Boolean {
        return isNotEmpty() &&
                Pattern.compile("^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
                    .matcher(this).matches()
    }

    fun String.isValidName(): Boolean {
        // Rejects all-digit input and anything under four characters; only ASCII letters, digits,
        // space, period, comma and apostrophe are allowed, so "Ab C" passes and "1234" fails.
        return !TextUtils.isDigitsOnly(this) && this.length > 3 &&
                Pattern.compile("[\\p{Alnum} .,']*").matcher(this).matches()
    }

    fun String.isValidUPI(): Boolean =
        Pattern.compile("^[\\w.\\-_]{3,}@[a-zA-Z]{3,}").matcher(this).matches()

    fun Context.toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun Context.toast(message: Int) {
        // Resolves the string resource id first, then shows the same short toast.
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
    }

    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        // The lambda is wrapped in SafeClickListener, and that listener replaces any click
        // listener already set on the view.
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }
}
