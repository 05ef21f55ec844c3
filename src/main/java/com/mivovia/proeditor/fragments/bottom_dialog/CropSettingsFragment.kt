/*
 * Bottom-sheet dialog for tuning a crop line, with a seek bar for its width, a horizontal color
 * list and a radio group for the crop mode. onCreateView builds the views and registers this
 * fragment as the handler for each control. Every user change is then passed on as one call to the
 * CropFragmentListener given through setListener. That listener must be set before any control
 * fires.
 */
package com.mivovia.proeditor.fragments.bottom_dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mivovia.proeditor.R
import com.mivovia.proeditor._interface.CropFragmentListener
import com.mivovia.proeditor.adapters.ColorAdapter

class CropSettingsFragment : BottomSheetDialogFragment(),SeekBar.OnSeekBarChangeListener,
     ColorAdapter.ColorSelectedListener, RadioGroup.OnCheckedChangeListener{
   /**
    * Assigned only by setListener, and every callback reads it, so any callback before setListener
    * throws an uninitialized-property exception.
    */
   private lateinit var listener: CropFragmentListener

    private lateinit var seekbarLineWidth: SeekBar
    private lateinit var btnClose: ImageButton
    private lateinit var cropModeRG:RadioGroup
    private lateinit var recyclerColor: RecyclerView

    /**
     * Only the width seek bar is handled, and changes from code and from the user are both
     * forwarded; at the starting progress of 5 the width is (5+5)*0.5 = 5.0.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when(seekBar.id){
            R.id.seekbar_line_width->{
                // progress 0..80 maps to a line width of 2.5..42.5
                listener.onLineWidthChanged((progress+5)*0.5f)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onColorSelectedListener(color: Int) {
        listener.onLineColorChanged(color)
    }

    override fun onMultipleColorSelectedListener() {
        listener.onMultipleColorChanged()
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // 1 = single touch mode, 0 = any other mode
        listener.onCropModeChanged(if(checkedId == R.id.RB_singletouch_mode) 1 else 0)
    }

    fun setListener(listener: CropFragmentListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view=inflater.inflate(R.layout.fragment_crop_settings, container, false)
        seekbarLineWidth=view.findViewById(R.id.seekbar_line_width)
        seekbarLineWidth.max=80
        // The starting progress is set before the change listener is attached, so it is never
        // reported; only later moves reach the listener.
        seekbarLineWidth.progress=5
        seekbarLineWidth.setOnSeekBarChangeListener(this)
        recyclerColor=view.findViewById(R.id.rv_line_color)
        recyclerColor.setHasFixedSize(true)
        recyclerColor.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerColor.itemAnimator= DefaultItemAnimator()
        // The adapter calls back into this fragment for both single and multiple color picks,
        // which are relayed to the listener.
        colorAdapter= ColorAdapter(getColorList().toMutableList(),this)
        recyclerColor.adapter=colorAdapter
        cropModeRG=view.findViewById(R.id.RG_crop_mode)
        cropModeRG.setOnCheckedChangeListener(this)
        btnClose=view.findViewById(R.id.btn_close_dialog)
        btnClose.setOnClickListener {
            dismiss()
        }
        return view
    }
    private lateinit var colorAdapter: ColorAdapter
    /**
     * Copies the colors_hex_code integer array into a list. context!! throws if the fragment is
     * not attached, but onCreateView calls it only while it is.
     */
    private fun getColorList(): List<Int> {
        val colorList:MutableList<Int> = mutableListOf()
        context!!.resources.getIntArray(R.array.colors_hex_code).forEach {
            colorList.add(it)
        }
        return colorList
    }

    companion object{
        /**
         * Returns a bare instance, so the caller still has to call setListener before the sheet is
         * used.
         */
        fun getInstance(): CropSettingsFragment {
            return CropSettingsFragment()
        }
    }

}
