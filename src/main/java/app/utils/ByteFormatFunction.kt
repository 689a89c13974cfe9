/*
 * Object usable as a (Byte) -> String function, passing each byte to String.format.
 */
package app.utils

object ByteFormatFunction : (Byte) -> String {
    override fun invoke(byte: Byte) = "".format(byte)
}
