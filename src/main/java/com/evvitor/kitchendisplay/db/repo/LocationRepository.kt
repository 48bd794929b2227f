/*
 * Wraps LocationDao as a shared repository that keeps two values in memory. One is the current
 * location, fed by a permanently observed query. The other is a snapshot of all locations, filled
 * by observing the same LiveData that getAll returns. getInstance registers both observers right
 * after construction. Until each query first emits, currentLocation stays null and locationsCache
 * is unset.
 */
package com.evvitor.kitchendisplay.db.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.LocationDao
import com.evvitor.kitchendisplay.db.entity.Location
import org.json.JSONException
import org.json.JSONObject

class LocationRepository(val context: Context): EntityRepositoryInterface<Location> {
    private val locationDao: LocationDao
    private lateinit var currentLocationObservable: LiveData<List<Location>>
    private val allLocations:LiveData<List<Location>>
    var currentLocation:Location? = null
    private val currentLocationObserver: Observer<List<Location>> = Observer{
        if(it!!.isNotEmpty()){
            currentLocation = it[0]
        }
    }

    /**
     * Null until allLocations first emits, then replaced as a whole on each change.
     */
    private var locationsCache:List<Location>? = null
    private val locationsCacheObserver:androidx.lifecycle.Observer<List<Location>> = androidx.lifecycle.Observer{
        locationsCache = it
    }
    init {
        val database = KdsDatabase.getInstance(context.applicationContext)
        locationDao = database!!.locationDao()
        allLocations = locationDao.getAllLocations()
    }

    fun observeCurrentLocation(){
        currentLocationObservable = locationDao.selectCurrentLocationObservable()
        // Calling this again adds a second permanent observer on a new query.
        currentLocationObservable.observeForever(currentLocationObserver)
    }

    fun observeAllLocations() {
        allLocations.observeForever(locationsCacheObserver)
    }

    override fun createNew():Location{
        return Location()
    }

    override fun insert(entity:Location):Long= locationDao.insert(entity)

    override fun delete(entity:Location) {
        locationDao.delete(entity)
    }

    override fun update(entity:Location):Int = locationDao.update(entity)

    @Throws(JSONException::class)
    override fun updateFromJson(id:Int, entity:JSONObject):Int {
        // Throws IndexOutOfBoundsException when no stored row has this id.
        val obj = locationDao.load(id)[0]
        obj.fromJSON(entity)
        return locationDao.update(obj)
    }

    @Throws(JSONException::class)
    override fun upsert(entity:JSONObject):Long {
        val obj = createNew().fromJSON(entity)
        var rslt = insert(obj)
        if (rslt.toInt() == -1) {
            rslt = updateFromJson(obj.id, entity).toLong()
            if (rslt.toInt() == 0) rslt = -1
        }
        return rslt
    }

    override fun deleteById(entityId:Int) {
        locationDao.deleteById(entityId)
    }

    override fun deleteAll() {
        locationDao.deleteAllLocations()
    }

    override fun getAll():LiveData<List<Location>> = allLocations
    override fun getPendingData():List<Location> {
        return listOf()
    }

    override fun markAsSynced(entityid:Int) {}

    fun getLocation(locationId:Int): Location?{
        // Queries the database directly; returns null when no row matches.
        return locationDao.getLocation(locationId).firstOrNull()
    }

    fun updateCurrentLocation(location:Location){
        // The reset comes first, so only this location keeps the current flag. currentLocation
        // follows once the observed query emits.
        locationDao.resetCurrentLocation()
        locationDao.setCurrentLocation(location.id)
    }

    fun getLocationFromCache(locationId:Int): Location?{
        // Reads the in-memory snapshot without a query. It throws if the cache has not been filled
        // yet and returns null for an unknown id.
        return locationsCache!!.find { it.id == locationId }
    }
    companion object {
        private var instance:LocationRepository? = null
        fun getInstance(context:Context):LocationRepository? {
            // Both observers are attached only on creation, so a later call neither repeats them
            // nor uses its context.
            if (instance == null) {
                instance = LocationRepository(context)
                instance!!.observeCurrentLocation()
                instance!!.observeAllLocations()
            }
            return instance
        }

        /**
         * Throws NullPointerException if getInstance has not run yet.
         */
        fun getExisting():LocationRepository = instance!!
    }
}
