/*
 * Room access for employee rows: lists, lookups by id and by PIN, a count of employees that have a
 * PIN, and a selected flag marking the current employee.
 */
package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.Employee

@Dao
interface EmployeeDao {
    @Query("SELECT * FROM employees")
    fun getAll(): List<Employee>

    @Query("SELECT * FROM employees")
    fun getAllObservable(): LiveData<List<Employee>>

    @Query("SELECT * FROM employees where id= :entityId")
    fun load(entityId: Int): List<Employee>

    @Query("DELETE FROM employee")
    fun deleteAllEmployees()

    @Query("DELETE FROM employees where id= :entityId")
    fun deleteById(entityId: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(employee: Employee): Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(employee: Employee): Int

    /**
     * Several employees can share a PIN, so the list can hold more than one row; it is empty when
     * none matches.
     */
    @Query("SELECT * FROM employee where pin= :pin")
    fun getEmployeeByPin(pin: String): List<Employee>

    /**
     * Rows with a NULL pin are not counted, because <> with NULL is not true.
     */
    @Query("SELECT count(*) FROM employee where pin <> '' ")
    fun getEmployeesWithPinsCnt(): Int

    /**
     * Does not clear the other rows. Call resetCurrentEmployee first so that only one employee is
     * selected.
     */
    @Query("UPDATE employees SET selected=1 where id= :employeeId")
    fun setCurrentEmployee(employeeId: Int)

    /**
     * Empty when no employee is marked selected.
     */
    @Query("SELECT * FROM employees where selected=1")
    fun selectCurrentEmployeeObservable(): LiveData<List<Employee>>

    @Query("UPDATE employees SET selected=NULL")
    fun resetCurrentEmployee()

    @Delete
    fun delete(employee: Employee)
}
