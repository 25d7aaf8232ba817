/*
 * Lets the game's fragments install a toolbar as the host's action bar and reach the host as
 * GameActivity; both casts fail unless the fragment sits in such a host.
 */
package des.kernel.luckyfruit.base

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import des.kernel.luckyfruit.GameActivity

abstract class BaseFragment : Fragment() {
    protected fun setupToolbar(toolbar: Toolbar, needsUpButton: Boolean, title: String = "") {
        val appCompatActivity = (activity as AppCompatActivity).apply {
            setSupportActionBar(toolbar)
        }

        appCompatActivity.supportActionBar?.apply {
            // This resolves to the fragment's own method, not the action bar's, so this fragment's
            // options menu is used.
            setHasOptionsMenu(true)
            setDisplayShowTitleEnabled(false)

            if (needsUpButton) {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
                setHomeButtonEnabled(true)
            }
        }

        toolbar.title = title
    }

    protected val baseActivity get() = (activity as GameActivity)
}
