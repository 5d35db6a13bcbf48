// Kept out of the build: parts of TransitionHelper from other library versions (see README).
package androidx.transition

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import androidx.core.math.MathUtils
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.internal.FrameworkClassParsingException
import com.google.android.material.R
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.shape.ShapeAppearanceModel
import kotlin.ResultKt

/**
 * Groups two helpers: the companion's create reads a calendar item style and checks its insets,
 * and createFrom turns a framework bundle into a CreatePublicKeyCredentialRequest. Neither returns
 * a partial result: create fails through the MathUtils checks and createFrom through
 * FrameworkClassParsingException.
 */
class TransitionHelper {
    companion object {
        // Validates the calendar item style attributes and their insets.
        @JvmStatic
        fun create(context: Context, value: Int): TransitionHelper {
            // A style resource id of 0 is rejected before any attributes are read.
            MathUtils.checkArgument("Cannot create a CalendarItemStyle with a styleResId of 0", value != 0)
            // Every attribute must be read before recycle below, since a TypedArray may not be
            // read after it is recycled.
            val attributes = context.obtainStyledAttributes(value, R.styleable.MaterialCalendarItem)
            // The styleable indices are not in Rect order: left 0, right 1, top 2, bottom 3.
            val left = attributes.getDimensionPixelOffset(0, 0)
            val top = attributes.getDimensionPixelOffset(2, 0)
            val right = attributes.getDimensionPixelOffset(1, 0)
            val bottom = attributes.getDimensionPixelOffset(3, 0)
            // Rect takes left, top, right, bottom, so the values 2, 4, 6, 8 at indices 0 to 3 give
            // Rect(2, 6, 4, 8).
            val insets = Rect(left, top, right, bottom)
            ResultKt.getColorStateList(context, attributes, 4)
            ResultKt.getColorStateList(context, attributes, 9)
            ResultKt.getColorStateList(context, attributes, 7)
            attributes.getDimensionPixelSize(8, 0)
            ShapeAppearanceModel.builder(context, attributes.getResourceId(5, 0), attributes.getResourceId(6, 0), AbsoluteCornerSize(0f)).build()
            // Recycled only after the last read; the insets are already copied into the Rect.
            attributes.recycle()
            // The style is built before the inset checks run, so a negative inset throws after the
            // attributes are recycled, and nothing is returned.
            val style = TransitionHelper(23)
            // Every inset must be non-negative.
            MathUtils.checkArgumentNonnegative(insets.left)
            MathUtils.checkArgumentNonnegative(insets.top)
            MathUtils.checkArgumentNonnegative(insets.right)
            MathUtils.checkArgumentNonnegative(insets.bottom)
            return style
        }
    }

    @Throws(FrameworkClassParsingException::class)
    fun createFrom(frameworkClass: Bundle, frameworkOriginMaybe: Bundle?): CreatePublicKeyCredentialRequest {
        try {
            // A missing request JSON makes !! throw, which the outer catch turns into
            // FrameworkClassParsingException like every other failure.
            val requestJson = frameworkClass.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON")!!
            // getByteArray gives null when the key is absent, so the request may carry no client
            // data hash.
            val clientDataHash = frameworkClass.getByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH")
            // Both boolean flags default to false when their keys are missing.
            val preferImmediatelyAvailableCredentials = frameworkClass.getBoolean("androidx.credentials.BUNDLE_KEY_PREFER_IMMEDIATELY_AVAILABLE_CREDENTIALS", false)
            val user: TransitionHelper
            user = try {
                // If the bundle has no usable user info, the user is parsed from the request JSON
                // instead.
                MathUtils.createFrom(frameworkClass)
            } catch (e: IllegalArgumentException) {
                // A failure here is not caught again; it reaches the outer catch like any other.
                getRequestDisplayInfo(this, requestJson)
            }
            val isAutoSelectAllowed = frameworkClass.getBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false)
            // The whole bundle and the origin bundle, which may be null, go into the request
            // unchanged.
            return CreatePublicKeyCredentialRequest(requestJson, clientDataHash, isAutoSelectAllowed, preferImmediatelyAvailableCredentials, user, frameworkClass, frameworkOriginMaybe)
        } catch (e: Exception) {
            // Only the exception type reaches the caller; the caught exception is not attached.
            throw FrameworkClassParsingException()
        }
    }
}
