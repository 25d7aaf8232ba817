/*
 * Shows the game as one activity whose whole content is a GameFragment, added only on a fresh
 * start.
 */
package des.kernel.luckyfruit

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import des.kernel.luckyfruit.fragments.GameFragment

class GameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // android.R.id.content makes the fragment fill the window, so the activity needs no
            // layout of its own.
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, GameFragment.newInstance())
                .commit()
        }
    }
}
