/*
 * Argument error for a rejected frame rate; it carries no message.
 */
package com.norvibex.app.export

class UnsupportedFrameRate : IllegalArgumentException()
