/*
 * Tests that a ResultReceiverCompat written to a Parcel and read back forwards results to the
 * original receiver's onReceiveResult. The result can arrive through a direct call on the copy's
 * callback or through a raw binder transaction on it.
 */
package support.resultreceiver

import android.os.Bundle
import android.os.Parcel
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class ResultReceiverCompatTest {
    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun resultSentThroughTheParceledCopyReachesTheOriginal() {
        val got = mutableListOf<String>()
        // Records each result as the code and the value under k, joined by a colon.
        val original = object : ResultReceiverCompat(Parcel.obtain()) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                got += "$resultCode:${resultData?.getString("k")}"
            }
        }
        val parcel = Parcel.obtain()
        original.writeToParcel(parcel, 0)
        // The parcel is rewound so that reading starts from the data just written.
        parcel.setDataPosition(0)
        val copy = ResultReceiverCompat.CREATOR.createFromParcel(parcel)

        // A direct call with a null bundle must reach the original as 7:null.
        copy.callback.onReceiveResult(7, null)
        // over the binder: the result code, then the presence flag and the bundle
        val data = Parcel.obtain().apply {
            // The interface token must come first, or the binder side will not accept the call.
            writeInterfaceToken(ResultReceiverInterface.DESCRIPTOR)
            writeInt(8)
            writeInt(1)
            Bundle().apply { putString("k", "v") }.writeToParcel(this, 0)
        }
        // Transaction code 1 delivers a result. Its arrival as 8:v shows the Parcel layout matches
        // what the receiver reads.
        copy.callback.asBinder().transact(1, data, Parcel.obtain(), 0)
        assertEquals(listOf("7:null", "8:v"), got)
    }
}
