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
    @Query("SELECT * FROM employee")
    fun getAll(): List<Employee>

    @Query("SELECT * FROM employee")
    fun getAllObservable(): LiveData<List<Employee>>

    @Query("SELECT * FROM employee where id= :entityId")
    fun load(entityId: Int): List<Employee>

    @Query("DELETE FROM employee")
    fun deleteAllEmployees()

    @Query("DELETE FROM employee where id= :entityId")
    fun deleteById(entityId: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(employee: Employee): Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(employee: Employee): Int

    /**
     * Returns every employee with this pin, so more than one row if pins repeat.
     */
    @Query("SELECT * FROM employee where pin= :pin")
    fun getEmployeeByPin(pin: String): List<Employee>

    /**
     * Rows with a NULL pin are not counted, since NULL <> '' is never true in SQL.
     */
    @Query("SELECT count(*) FROM employee where pin <> '' ")
    fun getEmployeesWithPinsCnt(): Int

    @Query("UPDATE location SET current_employee_id= :employeeId where id=1")
    fun setCurrentEmployee(employeeId: Int)

    /**
     * Empty when current_employee_id is 0 or names no employee row.
     */
    @Query("SELECT distinct employee.* FROM 'location' join employee on ( `location`.current_employee_id = employee.id) where location.id=1")
    fun selectCurrentEmployeeObservable(): LiveData<List<Employee>>

    @Query("UPDATE location SET current_employee_id=0 where id=1")
    fun resetCurrentEmployee()

    @Delete
    fun delete(employee: Employee)
}
