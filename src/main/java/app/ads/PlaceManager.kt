/*
 * Reads and writes places through AirDatabase. movePlace swaps two entries in the caller's list,
 * renumbers every orderIndex from zero and writes all orders back.
 */
package app.ads

import android.content.Context
import app.db.AirDatabase
import com.galrilor.airindex.bean.PlaceBean
import app.util2.ViewUtils
import java.util.ArrayList
import java.util.Collections

class PlaceManager(context: Context?) {

    private var database : AirDatabase? = AirDatabase.getInstance(context)

    fun removePlace(place : PlaceBean){
        database!!.deletePlace(place.placeId)
    }

    fun listPlaces() : ArrayList<PlaceBean>{
        return database!!.getPlaces()
    }

    fun close(){
        this.database = null
    }

    fun movePlace(places : ArrayList<PlaceBean>, from : Int, to : Int){
        if(ViewUtils.isEmpty(places)) return
        // Swapping 0 and 2 in [A, B, C] gives [C, B, A] with orderIndex 0, 1, 2.
        Collections.swap(places, from, to)
        var index = 0
        for (item in places) {
            item.orderIndex = index++
        }
        database!!.updatePlaceOrders(places)
    }
}
