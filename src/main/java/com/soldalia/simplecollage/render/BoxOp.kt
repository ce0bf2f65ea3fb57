package com.soldalia.simplecollage.render

import android.graphics.RectF

/** A cell outline drawn around [rect]. */
class BoxOp(val rect: RectF) : Op
