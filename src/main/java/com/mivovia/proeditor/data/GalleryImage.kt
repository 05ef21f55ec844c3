/*
 * Mutable gallery item holding an image's file path and its selection flag.
 */
package com.mivovia.proeditor.data

class GalleryImage(pathImg: String, selectImg: Boolean) {
    var path: String = pathImg
    var select: Boolean = selectImg
}
