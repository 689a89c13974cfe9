package app.config.dsl

/**
 * JSON key of a model property; read by reflection from the backing field.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonField(val value: String)
