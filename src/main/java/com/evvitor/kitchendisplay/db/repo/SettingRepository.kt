/*
 * Keeps settings as a code-to-value map in memory, backed by the settings table. The map is filled
 * from two sources: a permanent LiveData observer started by getInstance, and the synchronous
 * loadSettings. getSetting reads only the map. setSetting writes to the database through upsert,
 * and the new value reaches the map only when the observer fires. The order-type helpers read two
 * comma-separated settings as parallel lists.
 */
package com.evvitor.kitchendisplay.db.repo

import android.content.Context

import androidx.lifecycle.LiveData

import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.SettingDao
import com.evvitor.kitchendisplay.db.entity.Setting

import org.json.JSONObject

class SettingRepository(val context: Context): EntityRepositoryInterface<Setting> {
    companion object{
        private var instance: SettingRepository? = null
        fun getInstance(context: Context): SettingRepository? {
            if(instance==null){
                instance = SettingRepository(context)
                // observeSettings calls observeForever, so the first getInstance call must happen
                // on the main thread.
                instance!!.observeSettings()
            }
            return instance
        }
        fun getExisting(): SettingRepository {
            return instance!!
        }
    }

    private var settingDao: SettingDao

    init {
        val database = KdsDatabase.getInstance( context.applicationContext)!!
        settingDao  = database.settingDao();
    }



    /**
     * Entries are added or overwritten but never removed from this map.
     */
    private var settings: MutableMap<String,String> = mutableMapOf<String,String>()


    private lateinit var settingsObservable: LiveData<List<Setting>>


    fun observeSettings(){
        settingsObservable = getAll()
        // Each emission copies every row into the map; a row deleted from the table keeps its last
        // value here.
        settingsObservable.observeForever {
                for(setting in it){
                    settings[setting.code] = setting.value
                }
        }
    }

    /**
     * Reads the table directly, so the map is filled without waiting for the LiveData; this must
     * not run on the main thread if the DAO enforces Room's rule.
     */
    fun loadSettings(){
        val initSettings = settingDao.getAllSettings();
        for(setting in initSettings){
            settings[setting.code] = setting.value
        }
    }

    /**
     * Returns null for a code that neither loadSettings nor the observer has stored yet.
     */
    fun getSetting(code:String): String? {
        return settings[code]
    }

    fun setSetting(code:String,value:String){
        // Only the database is written here, so getSetting called straight after can still return
        // the old value.
        upsert(JSONObject(mapOf("code" to code, "value" to value)))
    }

    fun writeSettings(settings: Map<String, String>) {
        for (setting in settings) {
            setSetting(setting.key, setting.value)
        }
    }
    /**
     * Example: with order_types "a,b" and order_type_labels "Eat in,Takeaway", code "b" gives
     * index 1 and so "Takeaway", while an unknown code gives "". Both settings must exist, and the
     * label list must be at least as long as the code list.
     */
    fun getOrderTypeLabel(code: String): String {
        val orderTypes = getSetting("order_types")!!.split(",")
        val orderTypeNames = getSetting("order_type_labels")!!.split(",")
        val index = orderTypes.indexOf(code)
        if(index != -1){
            return orderTypeNames[index]
        }
        return "";
    }
    fun getFirstOrderTypeLabel(): String? {
        // This reads the labels list, not the codes, and returns its first entry.
        val orderTypes = getSetting("order_type_labels")!!.split(",")
        return orderTypes.firstOrNull()
    }

    override fun createNew(): Setting {
        return Setting();
    }

    override fun insert(entity: Setting): Long {
        return settingDao.insert(entity)
    }

    override fun delete(entity: Setting) {
        settingDao.delete(entity)
    }

    override fun deleteById(entityId: Int) {
    }

    override fun updateFromJson(id: Int, entity: JSONObject): Int {
        var result = settingDao.load(id);
        // get(0) throws if no setting has this id.
        var currentState = result.get(0);
        currentState?.fromJSON(entity)
        return settingDao.update(currentState);
    }

    override fun update(entity: Setting): Int {
        return settingDao.update(entity);
    }

    /**
     * Returns the new row id, or the updated-row count, or -1 when the insert and the update both
     * fail.
     */
    override fun upsert(entity: JSONObject): Long {
        var newEntity = createNew()!!.fromJSON(entity)
        var result = insert(newEntity);
        // a failed insert (-1) means the row exists, so update it instead
        if( result.toInt() == -1) {
            result = updateFromJson(newEntity.id, entity).toLong();
            if( result.toInt() == 0) {
                result = -1L;
            }
        }
        return result;
    }

    override fun deleteAll() {
        settingDao.deleteAllSettings()
    }

    override fun getAll(): LiveData<List<Setting>> {
        return settingDao.getAllSettingsObservable();
    }

    override fun markAsSynced(entityid: Int) {}
    override fun getPendingData(): List<Setting> {
        return emptyList();
    }

    fun dumpScreenshotObservable(): LiveData<List<Setting>> {
        return settingDao.getDumpScreenshotObservable()
    }

    fun triggerDumpScreenshot(){
        // Inserts straight through the DAO rather than upsert, so no update fallback runs if the
        // insert conflicts.
        var screenShotDump = Setting("1");
        screenShotDump.code = "dump_screenshot"
        settingDao.insert(screenShotDump)
    }

}
