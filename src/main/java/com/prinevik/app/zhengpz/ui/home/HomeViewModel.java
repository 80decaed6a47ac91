/*
 * Empty ViewModel for the home tab; holds no state.
 */
package com.prinevik.app.zhengpz.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
