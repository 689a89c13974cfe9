package ad.model

/**
 * Holds onto the data for Title within required information.
 *
 * @property title The label to be associated with the required information.
 * @property name The name to be associated with the required information object.
 */
class RequiredInfoTitle(override val title: String, override val name: String) : RequiredInfo
