/*
 * Lists album names as checkboxes whose checked state persists in private shared preferences,
 * keyed by the name itself. Binding reads the stored value, and each toggle writes it back at
 * once.
 */
package com.mivovia.proeditor.adapters

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.mivovia.proeditor.R

class AlbumCheckedDialogAdapter(private val items: ArrayList<String>, val context: Context) : RecyclerView.Adapter<AlbumCheckedDialogAdapter.ViewHolder>() {
    /**
     * The key is the album's display text, so two albums with the same name share one entry, and a
     * name never saved reads as unchecked.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("pro_editor_SP",Context.MODE_PRIVATE)
    private val editorSP = preferences.edit()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(R.id.checkBox_album)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_album_checked_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val txt = items[position]
        holder.checkBox.text = txt
        // Detach the recycled listener so restoring the state doesn't overwrite another item's value
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = getFromSP(txt)
        // The lambda captures this binding's name, so a toggle is saved under the item the holder
        // currently shows.
        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            saveInSP(txt,isChecked)
        }
    }

    private fun getFromSP(key: String) : Boolean{
        return preferences.getBoolean(key,false)
    }

    private fun saveInSP(key: String, value : Boolean) {
        editorSP.putBoolean(key,value)
        // commit() writes synchronously before returning, so each toggle is stored at once rather
        // than batched.
        editorSP.commit()
    }
}
