/*
 * Label choice; with NONE, Geometry reserves no label height.
 */
package com.soldalia.simplecollage.model

enum class Labels { NONE, NUMBERS, NAMES }
