/*
 * Bottom-sheet dialog for an image border, with a seek bar for the width, a toggle for a shadow
 * and a horizontal color list. Two radio groups choose the stroke join and the stroke cap.
 * onCreateView wires every control to this fragment, and its callbacks turn each change into one
 * call on the ImgOptConfigListener passed to setListener, mapping radio ids to integer codes.
 * Because that listener is a lateinit field, it must be set before any control fires.
 */
package com.mivovia.proeditor.fragments.bottom_dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.ToggleButton

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mivovia.proeditor.R
import com.mivovia.proeditor._interface.ImgOptConfigListener
import com.mivovia.proeditor.adapters.ColorAdapter

class ImgOptionConfigFragment : BottomSheetDialogFragment(),SeekBar.OnSeekBarChangeListener,
    CompoundButton.OnCheckedChangeListener,ColorAdapter.ColorSelectedListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Assigned only by setListener; every callback below dereferences it.
     */
    private lateinit var listener: ImgOptConfigListener

    private lateinit var seekbarBorderWidth: SeekBar
    private lateinit var toogleBtnShadow: ToggleButton
    private lateinit var strokeJoinRG: RadioGroup
    private lateinit var strokeCapRG: RadioGroup
    private lateinit var recyclerColor: RecyclerView

    /**
     * Width is the raw progress as a float, 0 to 150 under the max set in onCreateView, so a
     * progress of 37 gives 37.0. Other seek bar ids are ignored.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when(seekBar.id){
            R.id.seekbar_border_width->{
                listener.onBorderWidthChanged(progress*1.0f)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * Both radio groups share this handler and are told apart by group id. Any id not listed maps
     * to 0, including -1 when a group's check is cleared.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when(group.id){
            // RB_miter gives 1, RB_bevel gives 2, and any other button gives 0.
            R.id.RG_stroke_join->{
                listener.onStrokeJoinChanged(when (checkedId) {
                    R.id.RB_miter -> 1
                    R.id.RB_bevel -> 2
                    else -> 0
                })
            }
            // RB_square gives 1 and RB_butt gives 2; RB_round_cap gives 0, the same as the
            // fallback.
            R.id.RG_stroke_cap->{
                listener.onStrokeCapChanged(when (checkedId) {
                    R.id.RB_square -> 1
                    R.id.RB_butt -> 2
                    R.id.RB_round_cap->0
                    else -> 0
                })
            }
        }
    }



    /**
     * Kotlin selects this overload by its CompoundButton parameter, and only the shadow toggle is
     * registered for it, so no id check is made.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        listener.onActivatedShadow(isChecked)
    }

    override fun onColorSelectedListener(color: Int) {
        listener.onBorderColorChanged(color)
    }

    override fun onMultipleColorSelectedListener() {
        listener.onBorderMultipleColorChanged()
    }

    fun setListener(listener: ImgOptConfigListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view=inflater.inflate(R.layout.fragment_img_option_config, container, false)
        seekbarBorderWidth=view.findViewById(R.id.seekbar_border_width)
        seekbarBorderWidth.max=150
        // Progress 0 is set before the change listener is attached, so the initial width is not
        // reported.
        seekbarBorderWidth.progress=0
        seekbarBorderWidth.setOnSeekBarChangeListener(this)
        toogleBtnShadow=view.findViewById(R.id.toggle_btn_shadow)
        toogleBtnShadow.setOnCheckedChangeListener(this)
        recyclerColor=view.findViewById(R.id.rv_border_color)
        recyclerColor.setHasFixedSize(true)
        recyclerColor.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerColor.itemAnimator= DefaultItemAnimator()
        // Single and multiple color picks from the adapter come back through
        // onColorSelectedListener and onMultipleColorSelectedListener.
        colorAdapter= ColorAdapter(getColorList().toMutableList(),this)
        recyclerColor.adapter=colorAdapter
        strokeJoinRG=view.findViewById(R.id.RG_stroke_join)
        strokeJoinRG.setOnCheckedChangeListener(this)
        strokeCapRG=view.findViewById(R.id.RG_stroke_cap)
        strokeCapRG.setOnCheckedChangeListener(this)
        return view
    }
    private lateinit var colorAdapter: ColorAdapter
    /**
     * Same copy of colors_hex_code as in the crop settings sheet; context!! throws if the fragment
     * is detached.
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
         * Returns a fresh instance with no listener, so setListener has to follow before the sheet
         * is shown.
         */
        fun getInstance(): ImgOptionConfigFragment {
            return ImgOptionConfigFragment()
        }
    }

}
