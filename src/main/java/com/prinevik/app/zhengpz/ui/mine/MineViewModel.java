/*
 * Empty ViewModel for the mine tab; holds no state.
 */
package com.prinevik.app.zhengpz.ui.mine;

import androidx.lifecycle.ViewModel;

public class MineViewModel extends ViewModel {
}
