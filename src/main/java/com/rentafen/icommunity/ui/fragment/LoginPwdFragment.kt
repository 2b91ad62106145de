/*
 * Inflates the fragment_login_phone layout and offers findViewById through a lazily created
 * id-to-view map. That map is emptied in onDestroyView, so lookups after the view is recreated
 * search the new hierarchy.
 */
package com.rentafen.icommunity.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.rentafen.icommunity.R

class LoginPwdFragment : Fragment(){
    private val TAG = "LoginPwdFragment"
    private var viewCache: HashMap<Int, View>? = null
    private lateinit var root: View


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_login_phone, container, false)
        return root
    }

    fun findViewById(id: Int): View? {
        if (null == viewCache) {
            viewCache = HashMap()
        }
        // A cached null counts as a miss and is looked up again.
        var view = viewCache!![id]
        if (null == view) {
            // Returns null when no view exists yet or it was already destroyed.
            val contentView: View = getView() ?: return null
            view = contentView.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**清除缓存**/
    fun clearViewCache(){
        viewCache?.let {
            it.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stale views from the old hierarchy are discarded here.
        clearViewCache()
    }

}
