/*
 * Checks CosMultipartUploader's two XML parsers. parseUploadId must return the UploadId and throw
 * IOException on an empty id or non-XML text. parsePartList must put each ETag at index PartNumber
 * minus one, in an array of the given part count, and throw on a number out of range or not a
 * number.
 */
package com.tencent.tddiag.proguard

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CosMultipartUploaderTest {

    @Test
    fun parseUploadIdTakesTheFirstIdAndRefusesAnEmptyOne() {
        assertEquals("id-1", CosMultipartUploader.parseUploadId(
            "<InitiateMultipartUploadResult><Key>a.zip</Key><UploadId>id-1</UploadId></InitiateMultipartUploadResult>"))
        assertThrows(IOException::class.java) { CosMultipartUploader.parseUploadId("<R><UploadId></UploadId></R>") }
        assertThrows(IOException::class.java) { CosMultipartUploader.parseUploadId("not xml") }
    }

    @Test
    fun parsePartListPlacesPartsByNumberAndRefusesABadPart() {
        val xml = "<ListPartsResult><Part><PartNumber>3</PartNumber><ETag>\"c\"</ETag></Part>" +
                "<Part><PartNumber>1</PartNumber><ETag>\"a\"</ETag></Part></ListPartsResult>"
        // Parts come as 3 then 1: part 1 lands at index 0 and part 3 at index 2, the absent part 2
        // stays null, and the quotes around each ETag are kept.
        assertArrayEquals(arrayOf("\"a\"", null, "\"c\""), CosMultipartUploader.parsePartList(xml, 3))
        // With a count of 2, part 3 has no slot, so the same XML must fail.
        assertThrows(IOException::class.java) { CosMultipartUploader.parsePartList(xml, 2) }
        assertThrows(IOException::class.java) {
            CosMultipartUploader.parsePartList("<L><Part><PartNumber>x</PartNumber><ETag>e</ETag></Part></L>", 2)
        }
    }
}
