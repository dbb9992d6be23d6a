/*
 * Immutable value pairing a link string with an integer image id.
 */
package com.mellarix.collagemaker.others.data

data class SliderItem constructor(val link: String, val imageId: Int)
