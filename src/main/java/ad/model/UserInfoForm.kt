package ad.model

import footer.Footer

/**
 * The title and footer configuration of the user info form.
 */
internal class UserInfoForm(
    val title: String,
    val titleColor: String,
    val titleSize: Int,
    val footer: Footer
)
