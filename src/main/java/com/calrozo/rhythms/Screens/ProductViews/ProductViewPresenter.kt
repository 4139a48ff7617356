/*
 * Gives views a lifecycle observer to register with their own lifecycle.
 */
package com.calrozo.rhythms.Screens.ProductViews

import androidx.lifecycle.LifecycleObserver

interface ProductViewPresenter {
    fun getLifeCycleObserver(): LifecycleObserver
}
