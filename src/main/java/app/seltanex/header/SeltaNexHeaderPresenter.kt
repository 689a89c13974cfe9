/*
 * Drives a header view through separate states (countdown, next button, finish button, close
 * button and spinner), hiding the competing controls before showing the one for each state. It
 * also forwards the view's button clicks to a navigation presenter. Construction registers this
 * object as the view's presenter, then applies the background colour, the minimum height and, if
 * allowed, a close button. Colour strings from the model are converted through
 * `DisplayUtils.parseColor` each time a state is shown. Page indicators and the title are set
 * through separate page-count calls.
 */
package app.seltanex.header

import app.utils.DisplayUtils
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.util.UnknownFormatConversionException

/**
 * Presenter implementation for [SeltaNexHeader].
 *
 * @param headerUIModel The uimodel for the header.
 * @param seltaNexHeaderView The view for the header.
 * @param hasCloseButton True if the header should show the close button on creation.
 */
class SeltaNexHeaderPresenter(private val headerUIModel: SeltaNexHeader, private val seltaNexHeaderView: SeltaNexHeaderView, hasCloseButton: Boolean, private val navigationPresenter: NavigationPresenter) : HeaderPresenter {

    /**
     * Assigning the presenter first means the view can route clicks back here before any button is
     * shown.
     */
    init {
        seltaNexHeaderView.presenter = this
        // Only show a close button if it's allowed.
        if (hasCloseButton) {
            seltaNexHeaderView.showCloseButton(DisplayUtils.parseColor(headerUIModel.closeButtonColor))
        }
        seltaNexHeaderView.setBackgroundColor(DisplayUtils.parseColor(headerUIModel.bgColor))
        seltaNexHeaderView.setMinHeight(headerUIModel.minimumHeaderHeight)
    }

    /**
     * Despite its name, this hides the countdown, next button, spinner and finish button together.
     * Only the title, the page indicators and any close button stay visible.
     */
    override fun hideFinishButton() {
        seltaNexHeaderView.hideCountDown()
        seltaNexHeaderView.hideNextButton()
        seltaNexHeaderView.hideProgressSpinner()
        seltaNexHeaderView.hideFinishButton()
    }

    override fun updateCountDown(time: String) {
        seltaNexHeaderView.hideFinishButton()
        seltaNexHeaderView.hideNextButton()
        seltaNexHeaderView.hideProgressSpinner()
        // `countDownText` is used as a format pattern with `time` as its single argument. For
        // example, pattern "<b>%s</b>" with time "0:05" yields "<b>0:05</b>".
        val countDownText = try {
            headerUIModel.countDownText.format(time)
        } catch (e: UnknownFormatConversionException) {
            HyprMXLog.e("UnknownFormatConversionException formatting time.  Using default time format.")
            time
        }
        seltaNexHeaderView.setCountDown(countDownText)
    }

    override fun updatePageCountState(index: Int) {
        // Only the selected colour is passed here. The unselected indicator colour is supplied
        // through `updatePageCount` instead.
        val selectedColor = DisplayUtils.parseColor(headerUIModel.pageIndicatorSelectedColor)
        seltaNexHeaderView.setPageCountState(index, selectedColor)
    }

    override fun showCloseButtonState() {
        seltaNexHeaderView.hideCountDown()
        seltaNexHeaderView.hideFinishButton()
        seltaNexHeaderView.hideNextButton()
        // Clearing the title and page count leaves the close button as the only visible control in
        // this state.
        seltaNexHeaderView.setTitleText("")
        seltaNexHeaderView.hidePageCount()
        seltaNexHeaderView.hideProgressSpinner()
        seltaNexHeaderView.showCloseButton(DisplayUtils.parseColor(headerUIModel.closeButtonColor))
    }

    override fun showNextButtonState() {
        seltaNexHeaderView.hideCountDown()
        seltaNexHeaderView.hideFinishButton()
        seltaNexHeaderView.hideProgressSpinner()
        // Minimum height is passed before minimum width, and the finish button below uses the same
        // order.
        seltaNexHeaderView.showNextButton(
            headerUIModel.nextButtonText,
            DisplayUtils.parseColor(headerUIModel.nextButtonColor),
            DisplayUtils.parseColor(headerUIModel.chevronColor),
            headerUIModel.nextButtonMinHeight,
            headerUIModel.nextButtonMinWidth
        )
    }

    override fun showProgressSpinner() {
        seltaNexHeaderView.hideCountDown()
        seltaNexHeaderView.hideFinishButton()
        seltaNexHeaderView.hideNextButton()
        // When the model has no spinner colour, the view's no-argument overload is used instead.
        headerUIModel.spinnerColor?.let {
            seltaNexHeaderView.showProgressSpinner(DisplayUtils.parseColor(it))
        } ?: seltaNexHeaderView.showProgressSpinner()
    }

    override fun updatePageCount(count: Int) {
        seltaNexHeaderView.setPageCount(count, DisplayUtils.parseColor(headerUIModel.pageIndicatorColor))
        // The title appears only once page counts are set, and `showCloseButtonState` clears it
        // again.
        seltaNexHeaderView.setTitleText(headerUIModel.titleText)
    }

    override fun showFinishButtonState() {
        // Unlike the other state methods, this one also hides the close button, so the finish
        // button takes its place.
        seltaNexHeaderView.hideCloseButton()
        seltaNexHeaderView.hideCountDown()
        seltaNexHeaderView.hideNextButton()
        seltaNexHeaderView.hideProgressSpinner()
        seltaNexHeaderView.showFinishButton(
            headerUIModel.finishButtonText,
            DisplayUtils.parseColor(headerUIModel.finishButtonColor),
            DisplayUtils.parseColor(headerUIModel.chevronColor),
            headerUIModel.finishButtonMinHeight,
            headerUIModel.finishButtonMinWidth)
    }

    /**
     * This handler and the next two add no logic of their own and simply delegate to the
     * navigation presenter.
     */
    override fun onCloseClicked() {
        navigationPresenter.onCloseClicked()
    }

    override fun onNextClicked() {
        navigationPresenter.onNextClicked()
    }

    override fun onFinishClicked() {
        navigationPresenter.onFinishClicked()
    }
}
