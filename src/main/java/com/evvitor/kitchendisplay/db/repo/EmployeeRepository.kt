/*
 * Wraps EmployeeDao as a shared repository and also tracks the employee marked as current.
 * getInstance builds the single instance and then subscribes it, with observeForever, to the DAO's
 * current-employee query, so currentEmployee follows the database instead of being set directly.
 * updateCurrentEmployee changes only the stored flags, and the cached field catches up when the
 * query emits. The permission checks read that cached employee, so they return false until the
 * first emission arrives. The CRUD and upsert methods follow the same insert-then-update pattern
 * used by the other repositories.
 */
package com.evvitor.kitchendisplay.db.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.EmployeeDao
import com.evvitor.kitchendisplay.db.entity.Employee
import org.json.JSONException
import org.json.JSONObject

class EmployeeRepository(val context: Context):EntityRepositoryInterface<Employee> {
    private val employeeDao:EmployeeDao
    var currentEmployee:Employee? = null
    private lateinit var currentEmployeeObservable:LiveData<List<Employee>>
    private val allEmployees: LiveData<List<Employee>>
    /**
     * An empty result leaves the last known employee in place, so clearing every current flag does
     * not reset currentEmployee to null.
     */
    private val currentEmployeeObserver:Observer<List<Employee>> = Observer {
        if(it!!.isNotEmpty()) {
            this.currentEmployee = it[0]
        }
    }

    init {
        val database = KdsDatabase.getInstance(context.applicationContext)
        employeeDao = database!!.employeeDao()
        allEmployees = employeeDao.getAllObservable()
    }

    /**
     * Each call replaces the stored LiveData and adds one more permanent observer; getInstance
     * calls this exactly once.
     */
    fun observeCurrentEmployee(){
        currentEmployeeObservable = employeeDao.selectCurrentEmployeeObservable()
        currentEmployeeObservable.observeForever(currentEmployeeObserver)
    }

    override fun createNew():Employee {
        return Employee()
    }

    override fun insert(entity:Employee):Long {
        return employeeDao.insert(entity)
    }

    override fun delete(entity:Employee) {
        return employeeDao.delete(entity)
    }

    override fun update(entity:Employee):Int {
        return employeeDao.update(entity)
    }

    @Throws(JSONException::class)
    override fun updateFromJson(id:Int, entity:JSONObject):Int {
        // Throws IndexOutOfBoundsException when no row matches the id.
        val obj = employeeDao.load(id)[0]
        obj.fromJSON(entity)
        return employeeDao.update(obj)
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
        employeeDao.deleteById(entityId)
    }

    override fun deleteAll() {
        employeeDao.deleteAllEmployees()
    }

    override fun getAll():LiveData<List<Employee>> {
        return allEmployees
    }

    fun getAllEmployees():List<Employee> {
        return employeeDao.getAll()
    }

    override fun getPendingData():List<Employee> {
        return listOf()
    }

    fun updateCurrentEmployee(employee:Employee) {
        // The reset runs before the set so that only employee.id carries the current flag
        // afterwards. currentEmployee itself changes only when the observed query emits.
        employeeDao.resetCurrentEmployee()
        employeeDao.setCurrentEmployee(employee.id)
    }

    override fun markAsSynced(entityid:Int) {
    }
    fun getEmployeeByPin(pin:String):Employee? {
        return employeeDao.getEmployeeByPin(pin).firstOrNull()
    }

    fun shouldUseLockScreen(): Boolean {
        // The lock screen is needed as soon as at least one employee returned by this count query
        // has a PIN.
        return employeeDao.getEmployeesWithPinsCnt()>0
    }
    /**
     * Uses a substring test on cart_permission. For example, "daily_reports,cash_report" passes
     * for "cash_report". A null employee or a null cart_permission gives false.
     */
    fun checkPermission(permission:String):Boolean {
        val employee = currentEmployee
        return employee != null && (employee.cart_permission ?: "").contains(permission)
    }
    fun fullReportEnabled()= checkPermission("daily_reports")
    fun cashReportEnabled() = checkPermission("cash_report")
    fun tipReportEnabled() = checkPermission("tip_report")

    /**
     * True if any one of the three report permissions is held.
     */
    fun printAnyReports() = fullReportEnabled() || cashReportEnabled() || tipReportEnabled()
    fun getCurrentEmployeeObservable():LiveData<List<Employee>>{
        // Builds a new query on each call, separate from the one the repository observes
        // internally.
        return employeeDao.selectCurrentEmployeeObservable()
    }

    companion object {
        private var instance:EmployeeRepository? = null
        fun getInstance(context:Context):EmployeeRepository? {
            // The observer is registered only when the instance is created, so it never runs twice
            // on the same repository.
            if (instance == null) {
                instance = EmployeeRepository(context)
                instance!!.observeCurrentEmployee()
            }
            return instance
        }

        /**
         * Throws NullPointerException if called before getInstance.
         */
        fun getExisting():EmployeeRepository= instance!!
    }
}
