/*
 * Which file types the picker may offer: images, PDFs or both.
 */
package com.soldalia.simplecollage.ui

enum class PickKind { IMAGES, PDFS, BOTH }
