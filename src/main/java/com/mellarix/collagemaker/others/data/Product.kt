/*
 * Immutable value holding a name, title, package name and integer image id.
 */
package com.mellarix.collagemaker.others.data

data class Product constructor(val name: String, val title: String, val packageName: String, val imageId: Int)
