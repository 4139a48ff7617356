/*
 * Builds a subscription choice button by inflating a layout into this frame, then drives the
 * visibility, text and tint of its child views. Each constructor routes to init, which reads
 * optional XML attributes for a tint color and a best-offer flag. Later calls toggle the checked
 * state, set the labels and expose the inner clickable area. Every method looks its child up by id
 * on each call, so they depend on init having inflated the layout first.
 */
package com.calrozo.rhythms.Views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.calrozo.rhythms.R
import com.calrozo.utils.Views.MyTextView

class SubscriptionButton : FrameLayout {
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.subscriptions_button, this)
        // With no XML attributes, nothing is tinted and the best-offer label keeps the visibility
        // set in the layout.
        if (attrs != null)  {
            val attrsArray = getContext().obtainStyledAttributes(
                    attrs, R.styleable.SubscriptionButton
            )

            // Index 0: background color, index 1: best offer flag
            var bgColor = resources.getColor(R.color.ldp_bonus)
            // The tint falls back to the bonus color unless buttonColor is set, and it is read as
            // a plain int.
            if (attrsArray.hasValue(R.styleable.SubscriptionButton_buttonColor) )
                bgColor = attrsArray.getInt(R.styleable.SubscriptionButton_buttonColor, bgColor)

            val bestOffer = attrsArray.getBoolean(R.styleable.SubscriptionButton_isBestOffer, false)

            if (bestOffer) {
                val label = findViewById<FrameLayout>(R.id.bestOfferLabel)
                label.visibility = View.VISIBLE
            } else {
                val label = findViewById<FrameLayout>(R.id.bestOfferLabel)
                label.visibility = View.GONE
            }

            // Recycling the array before tinting is fine because bgColor already holds a copied
            // int.
            attrsArray.recycle()
            setBgColor(bgColor)
        }
    }

    /**
     * Checking swaps the condition text for the check icon and always hides the best-offer label;
     * unchecking does not show that label again.
     */
    fun setChecked(isChecked: Boolean) {
        val checkedIcon = findViewById<ImageView>(R.id.checkedIcon)
        checkedIcon.visibility = if (isChecked) View.VISIBLE else View.GONE
        val conditionText = findViewById<MyTextView>(R.id.conditionText)
        conditionText.visibility = if (isChecked) View.GONE else View.VISIBLE
        if (isChecked) {
            val label = findViewById<FrameLayout>(R.id.bestOfferLabel)
            label.visibility = View.GONE
        }
    }

    /**
     * Tints the background image with a color filter instead of replacing its drawable.
     */
    fun setBgColor(color: Int) {
        val bgView = findViewById<ImageView>(R.id.bgView)
        bgView.setColorFilter(color)
    }

    /**
     * Callers attach click listeners to this inner layout rather than to the frame itself.
     */
    fun getClickableArea(): View {
        return findViewById<LinearLayout>(R.id.clickableArea)
    }

    fun setLabels(period: String, condition: String?) {
        findViewById<MyTextView>(R.id.periodText).text = period
        findViewById<MyTextView>(R.id.conditionText).text = condition
        // A null condition also hides the condition text view.
        if (condition == null) {
            findViewById<MyTextView>(R.id.conditionText).visibility = View.GONE
        } else {
            findViewById<MyTextView>(R.id.expirationText).visibility = View.VISIBLE
        }
        findViewById<MyTextView>(R.id.expirationText).visibility = View.GONE
    }

    /**
     * Shows the expiration text, so call it after setLabels, which hides that view.
     */
    fun setExpirationLabel(expiration: String) {
        findViewById<MyTextView>(R.id.expirationText).text = expiration
        findViewById<MyTextView>(R.id.expirationText).visibility = View.VISIBLE
    }
}
