/*
 * Wraps CategoryDao behind EntityRepositoryInterface as a lazily created shared instance, built
 * from the application context so that it does not hold an activity. Most methods pass straight
 * through to the DAO. upsert first tries an insert, and only if that returns -1 does it load the
 * stored row and overwrite it from the JSON. getAll hands out one LiveData query that is created
 * once in init and shared by every caller, while getAllCategories runs a fresh query each time.
 */
package com.evvitor.kitchendisplay.db.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.CategoryDao
import com.evvitor.kitchendisplay.db.entity.Category
import org.json.JSONException
import org.json.JSONObject

class CategoryRepository(val context: Context):EntityRepositoryInterface<Category> {
    private val categoryDao:CategoryDao
    var currentCategory:Category? = null
    private val allCategories:LiveData<List<Category>>
    private var currentCategoryObservable:LiveData<List<Category>>? = null
    /**
     * Keeps the previous currentCategory when the list is empty; a null list throws because of the
     * !! operator.
     */
    private val currentCategoryObserver:Observer<List<Category>> = Observer {
        if(it!!.isNotEmpty()) currentCategory = it[0]
    }

    init {
        val database = KdsDatabase.getInstance(context.applicationContext)
        categoryDao = database!!.categoryDao()
        allCategories = categoryDao.getAllObservable()
    }

    override fun createNew():Category {
        return Category()
    }

    override fun insert(entity:Category):Long {
        return categoryDao.insert(entity)
    }

    override fun delete(entity:Category) {
        categoryDao.delete(entity)
    }

    override fun update(entity:Category):Int {
        return categoryDao.update(entity)
    }

    @Throws(JSONException::class)
    override fun updateFromJson(id:Int, entity:JSONObject):Int {
        // Throws IndexOutOfBoundsException if no row has this id, before any update is attempted.
        val obj = categoryDao.load(id)[0]
        obj.fromJSON(entity)
        return categoryDao.update(obj)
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
        categoryDao.deleteById(entityId)
    }

    override fun deleteAll() {
        categoryDao.deleteAllCategories()
    }

    override fun getAll():LiveData<List<Category>> = allCategories
    fun getAllCategories():List<Category> {
        return categoryDao.getAll()
    }

    override fun getPendingData(): List<Category> {
        return listOf()
    }

    override fun markAsSynced(entityid:Int) {}

    companion object {
        private var instance:CategoryRepository? = null
        /**
         * Only the first call uses its context; later calls return the stored instance and ignore
         * the argument.
         */
        fun getInstance(context:Context):CategoryRepository? {
            if (instance == null) instance = CategoryRepository(context)
            return instance
        }

        /**
         * Throws NullPointerException if getInstance has not yet run.
         */
        fun getExisting():CategoryRepository = instance!!
    }
}
