package com.evvitor.kitchendisplay.network

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.evvitor.kitchendisplay.MainActivity
import com.evvitor.kitchendisplay.R
import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.entity.DbEntity
import com.evvitor.kitchendisplay.db.repo.CategoryRepository
import com.evvitor.kitchendisplay.db.repo.DeviceRepository
import com.evvitor.kitchendisplay.db.repo.EmployeeRepository
import com.evvitor.kitchendisplay.db.repo.EntityRepositoryInterface
import com.evvitor.kitchendisplay.db.repo.LocationRepository
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.optString1
import io.sentry.Sentry
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.actor
import org.json.JSONArray
import org.json.JSONObject

/**
 * @property context the Android context
 */
class Loader(val context: Context)  {

    /**
     * Local copy of the Android api service.
     */
    val service = Service("",null,null)


    private var lastToast: Toast? = null;
    private var progressBar : RelativeLayout? = null

    private var progressBarStatus: TextView? = null

    companion object {

        private var instance: Loader? = null

        /**
         * Gets the instance (singleton) of the loader
         */
        fun getInstance(context: Context): Loader {
            // The first context passed is kept. Later calls return the same instance and ignore
            // their context argument.
            if ( instance == null ) {
                instance = Loader(context)
            }
            return instance!!
        }

        /**
         * Gets the instance (singleton) of the loader
         */
        fun getExisting(): Loader {
            // Throws NullPointerException if getInstance has not been called yet.
            return instance!!
        }

    }

    /**
     * Processes a JSON request to the server
     *
     * @param   reqUrl
     * @param   params query line, including &, in the format &param=val&param2=val
     * @param   content request content (for POST/PUT)
     * @return the request response
     */
    fun doJsonRequest( reqUrl: String, params: String = "", content: JSONObject?=null ): JSONObject {
        return service.doJsonRequest( reqUrl, params, content );
    }

    /**
     * Sets the API/DB keys and the base URL
     * @property apiKey API key, assigned by the server
     * @property dbKey db key, which is the domain name, passed by the user
     * @property baseUrl base URL
     */
    fun setKeys( baseUrl: String, apiKey: String, dbKey: String ) {
        service.apiKey = apiKey;
        service.dbKey = dbKey;
        service.baseUrl = baseUrl;
    }

    /**
     * Checks the current DB and API keys validity and returns
     * the server response.
     */
    fun checkKey(): JSONObject {
        // params are appended to the query line as-is, so each one starts with "&".
        return doJsonRequest( "batch/check_key", "&dbkey=" + service.dbKey )
    }

    /**
     * Saves the dbkey on the server; it is required for future validation
     * Does not return anything
     */
    fun saveKey() {
        doJsonRequest( "batch/save_key", "&dbkey=" + service.dbKey )
    }

    /**
     * Checks the DB version. It will return a list of all the changes
     * on the server side, or the status describing that full sync
     * is required, or that the current version did not change
     */
    fun checkDbVersion( localVersion: String ): JSONObject {
        return doJsonRequest( "batch/check_updates", "&version=" + localVersion );
    }

    /**
     * Downloads an image and stores it into a file on the Android device.
     * Depending on the incoming parameter, it may download the image
     * full-size or its scaled down version, set by the catalog_img_width
     * configuration variable. The file name is NOT
     * changed, and if the original file already exists -- no download will
     * take place.
     */
    fun processImg( img: String ) {
        if (img.length > 0) {

            val fileName = img.substring(img.lastIndexOf("/") + 1 )
            val fullPath = context.filesDir.toString() + "/" + fileName;
            // Do not download if exists
            if (File(fullPath).exists()) {
                return;
            }

            // path/file-name.stuff
            var url = img
            // Scaling requested?
            val catalogImgWidth = SettingRepository.getExisting().getSetting("catalog_img_width")?.toIntOrNull()
            // With catalog_img_width set to 1024, "img/pic.jpg" becomes "img/pic-1024x.jpg". The
            // local file keeps the unscaled name "pic.jpg".
            if ( catalogImgWidth != null ) {
                // path/file-name.stuff
                // or path/file-name
                val imgParts = img.split(".")
                // path/file-name
                val newList = imgParts.dropLast(1)
                // path/file-name-1024x.stuff or path/file-name-1024x
                url = if (imgParts.size > 1) newList.joinToString(".") + "-" + catalogImgWidth + "x." + imgParts.last() else img + "-" + catalogImgWidth + "x"
            }

            // Do download
            val thumb_u = (URL(service.baseUrl + url) )
            val connection = thumb_u.openConnection();

            context.openFileOutput(fileName, Context.MODE_PRIVATE).use { output ->
                try {
                    connection.getInputStream().use { it.readBytes() }.also { output.write(it) }
                } catch (exception: Exception) {
                    // No empty file is left, so the next call downloads it again
                    context.deleteFile(fileName)
                }
            }

        }
    }

    /**
     * Entities populated from the API: the endpoint url and the
     * repository that stores them, per entity.
     */
    val loadEntities = mapOf(
        "devices" to mapOf(
            "url" to "device",
            "repo" to DeviceRepository.getInstance( context.applicationContext )
        ),
        "locations" to mapOf(
            "url" to "location",
            "repo" to LocationRepository.getInstance( context.applicationContext )
        ),
        "employees" to mapOf(
            "url" to "employee",
            "repo" to EmployeeRepository.getInstance( context.applicationContext )
        ),
        "categories" to mapOf(
            "url" to "category",
            "repo" to CategoryRepository.getInstance( context.applicationContext )
        )
    );

    /**
     * Sends full update request for all tables
     */
    fun loadAll() {

        this.loadEntities.keys.forEach { entity ->

            val data = this.loadEntities[entity]!!
            // No entry sets "batch_only", so every entity in the map takes part in the full load.
            if ( data["batch_only"] == true ) {
                return@forEach;
            }

            var page = 0;

            val url = data["url"].toString();
            val repo = data["repo"] as EntityRepositoryInterface<DbEntity>
            val paged = data["paged"]

            // Only the view changes are posted to the main thread. The requests and upserts below
            // stay on the calling thread.
            GlobalScope.launch( Dispatchers.Main) {
                // Views are touched only when the context is a live Activity. Otherwise
                // progressBar stays null, and showStatus and the hide step below do nothing.
                if (this@Loader.context is Activity && !this@Loader.context.isFinishing && !this@Loader.context.isDestroyed) {
                    // The loading_bar lookup requires the context to be a MainActivity; a
                    // different Activity throws ClassCastException here.
                    progressBar = (this@Loader.context as MainActivity).findViewById(R.id.loading_bar)
                    progressBarStatus = this@Loader.context.findViewById(R.id.loading_bar_status)
                    progressBar!!.visibility = View.VISIBLE
                }
            }

            var items: JSONArray;

            do {
                // Pages are numbered from 0, and each request asks for at most 5000 items.
                val res = doJsonRequest(url, "&limit=5000&page=" + page)
                items = res.getJSONArray("items")
                val lim = items!!.length()
                for (i in 0 until lim) {
                    val item = items!!.getJSONObject(i)
                    showStatus("Loading ${entity}($i)")

                    // We need to have an entity and the easiest way to create one is by a new()
                    val newEntity = repo.createNew()
                    newEntity.fromJSON( item )

                    val result = repo.upsert( item )

                    // An upsert result of -1 throws, which stops the remaining entities too.
                    // Called from checkUpdates, the exception is caught before db_version is
                    // saved, so the next check asks for a full load again.
                    if (result.toInt() == -1) {
                        throw Exception("Could not upsert entry ${item}")
                    }
                }
                page++;
            } while ( !(paged != true) && items!!.length() > 0 )

            GlobalScope.launch( Dispatchers.Main ) {
                if ( progressBar != null ) {
                    progressBar!!.visibility = View.GONE
                }
            }

        }

    }

    /**
     * Show updating information
     */
    fun showStatus( msg: String ) {
        GlobalScope.launch( Dispatchers.Main) {
            // progressBar and progressBarStatus are assigned together, so a non-null bar implies a
            // non-null status view.
            if ( progressBar != null ) {
                progressBarStatus!!.text = msg;
            }
        }
    }

    /**
     * Shows a toast message, replacing the previous one
     */
    fun showToast( msg: String ) {
        GlobalScope.launch( Dispatchers.Main) {
            // The previous toast is cancelled so that a newer message replaces it instead of
            // queuing behind it.
            if ( lastToast != null )
                lastToast!!.cancel()
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(context, msg, duration)
            toast.show()
            lastToast = toast
        }
    }

    /**
     * Performs batch update on the current device
     */
    fun loadBatchUpdate( entity_type : String, entity_ids : List<Int>) {
        // Ids are requested 50 at a time. For example, 120 ids give three requests of 50, 50 and
        // 20.
        val chunks = entity_ids.chunked(50)
        var cnt = 0

        chunks.forEach() { it_ids ->
            cnt+=it_ids.size

            // Update the batch
            val response = doJsonRequest( "batch/load", "&entity="+entity_type+"&ids=" + it_ids.joinToString(separator = ","))
            // getString throws JSONException if "result" is absent; in checkUpdates that is caught
            // and reported.
            if (response.getString("result") == "success") {

            } else {
                showToast( "Error loading the batch. Please, check the network." )
                // This stops the update before db_version advances, so the next check asks again.
                throw Exception("Error loading the batch of " + entity_type)
            }

            Log.d("KitchenDisplay", "Getting repo for "+entity_type );

            // Look up the entity and repo to update
            if ( loadEntities[entity_type] != null ) {
                val data = this.loadEntities[entity_type]!!;
                val repo = data["repo"] as EntityRepositoryInterface<DbEntity>
                // Process data and update
                val items = response.getJSONArray("data")
                val upd_ids = ArrayList<Int>()
                var lim = items!!.length()
                for (i in 0 until lim) {
                    val item = items!!.getJSONObject(i)
                    val id = item.getInt("id")
                    upd_ids.add( id )
                    val result = repo.upsert( item )
                    if (result.toInt() == -1) {
                        throw Exception("Could not upsert ${item}")
                    }
                }

                // Remove missing items
                it_ids.forEach{ id ->
                    if ( !upd_ids.contains( id ) ) {
                        repo.deleteById(id)
                    }
                }

            }

        }
    }

    /**
     * Checks with the server, if any updates available
     * Handles the following cases:
     * full: indicates an uninitialized database, all tables are loaded
     * no_updates: so we are done
     * incremental: we need to run a batch load and update all of the tables with an extra 'update' field
     */
    fun checkUpdates() {
        try {
            var settingRepo = SettingRepository.getExisting()
            var db_version = settingRepo.getSetting("db_version")
            if (db_version == null) {
                // A missing db_version is sent to the server as version "0".
                db_version = "0"
            }
            var response = checkDbVersion(db_version)
            when (response.getString("result")) {
                "no_updates" -> {
                    true
                }

                "full" -> {
                    // The full load runs before the new version is stored, so a failed load leaves
                    // the old db_version in place.
                    loadAll()
                    val maxId = response.getLong("maxId")
                    settingRepo.setSetting("db_version", maxId.toString())
                }

                "incremental" -> {
                    val info = response.getJSONObject("info");
                    var vals = info.keys()
                    for (vals_upd_type in vals) {
                        if (vals_upd_type == "update") {
                            var upd_ids = info.getJSONObject(vals_upd_type)
                            var entity_keys = upd_ids.keys()
                            for (entity in entity_keys) {
                                // "id" and "dbkey" sit beside the entity lists in the update
                                // object and are not entity names.
                                if (entity != "id" && entity != "dbkey" ) {
                                    var entity_ids: JSONArray? = upd_ids.optJSONArray(entity)

                                    if ( entity_ids != null && entity_ids.length() > 0) {
                                        var ids = ArrayList<Int>()
                                        for (i in 0 until entity_ids.length()) {
                                            ids.add(entity_ids.getInt(i))
                                        }
                                        loadBatchUpdate(entity, ids)
                                    }

                                }
                            }
                        }
                    }

                    // A second pass over the info keys, so deletes are applied after all updates,
                    // whatever the key order in the response.
                    vals = info.keys()
                    for (vals_upd_type in vals) {
                        if (vals_upd_type == "delete") {
                            var upd_ids = info.getJSONObject(vals_upd_type)
                            var entity_keys = upd_ids.keys()
                            for (entity in entity_keys) {
                                if ( loadEntities[entity] != null ) {
                                    val data = this.loadEntities[entity]!!;
                                    val repo = data["repo"] as EntityRepositoryInterface<DbEntity>
                                    var entity_ids: JSONArray? = upd_ids.optJSONArray(entity)
                                    if (entity_ids != null && entity_ids.length() > 0) {
                                        for (i in 0 until entity_ids.length()) {
                                            repo.deleteById(entity_ids.getInt(i))
                                        }
                                    }
                                }
                            }

                        }
                    }

                    // db_version advances only after both the update pass and the delete pass have
                    // finished without throwing.
                    val maxId = info.getLong("maxId")
                    settingRepo.setSetting("db_version", maxId.toString())
                }
            }

        } catch ( e: Exception ) {
            showToast("Failed to check data updates. Exception: "+e)
            Sentry.capture(e);
            false
        }
    }

    /**
     * An actor providing a sequential access to load execution
     */
    private val actor = CoroutineScope(Dispatchers.IO).actor<LoaderMsg> {
        for (msg in channel) {
            when (msg) {
                is CheckUpdates -> checkUpdates()
            }
        }
    }

    /**
     * Queues checkUpdates() for a serialized sequential execution on IO dispatcher.
     * caller is not blocked.
     */
    fun sendCheckUpdates() {
        // The actor's channel has no buffer, so send suspends until the actor takes the message.
        // Launching here keeps the caller from waiting.
        GlobalScope.launch( Dispatchers.IO ) {
            actor.send(CheckUpdates)
        }
    }

    /**
     * Converts a submitter JSON response into a SubmitterResult;
     * only "success" counts as a successful result.
     */
    fun submitterResult( jsonResponse: JSONObject ): SubmitterResult {
        val result = jsonResponse.getString("result")
        val message = jsonResponse.optString1("message", "")
        // Any result other than "success", including an empty one, is treated as a failure.
        return if ( result == "success" )
            SubmitterResult(true,message)
        else {
            SubmitterResult(false,message)
        }
    }

    /**
     * Processes submission results and produces the alert indicating
     * the changes that failed to synchronize.
     */
    fun processSubmissionResults( context: Context, entityType: String, results: List<SubmitterResult> ) {
        var message = ""
        for ( result in results ) {
            if ( !result.result ) {
                message += "Failed to syncronize $entityType, error: ${result.message}\n"
            }
        }
        // The alert is shown only when at least one result failed. It holds one line per failure.
        if ( message.length > 0 ) {
            val cartUtils = Utils()
            GlobalScope.launch( Dispatchers.Main) {
                cartUtils.showAlert(context, "${entityType} syncronization failed", message)
            }
        }
    }

    class SubmitterResult(result: Boolean, message: String = "") {
        val result = result;
        val message = message;
    }

}
