/*
 * An Op holding a label's text together with its cx, cy, maxW and sizeMm values.
 */
package com.soldalia.simplecollage.render

class LabelOp(val text: String, val cx: Float, val cy: Float, val maxW: Float, val sizeMm: Float) : Op
