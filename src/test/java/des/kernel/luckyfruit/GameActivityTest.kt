/*
 * Drives the game through Robolectric as a player would: each test launches GameActivity, reads
 * the card grid, the hidden-fruit image and the counter from its views, then taps cards or touches
 * the image. Picasso loads images off the main thread and the game posts delayed draws, so the
 * tests advance the paused main looper with idle and poll the image through shown. ToolbarFragment
 * exposes BaseFragment's toolbar setup so the last test can check it against the activity's action
 * bar.
 */
package des.kernel.luckyfruit

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import des.kernel.luckyfruit.adapters.FruitsAdapter
import des.kernel.luckyfruit.base.BaseFragment
import des.kernel.luckyfruit.fragments.GameFragment
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Toast texts for a right and a wrong card; tests compare the latest toast with these.
 */
private const val RIGHT = "Отгадали!"
private const val WRONG = "Не отгадали, попробуйте ещё раз"

/** A fragment built on BaseFragment, as the toolbar's callers are. */
class ToolbarFragment : BaseFragment() {
    /**
     * Set in onCreateView, so setup works only once the fragment's view exists.
     */
    lateinit var toolbar: Toolbar
    val host get() = baseActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        Toolbar(requireContext()).also { toolbar = it }

    fun setup(needsUpButton: Boolean, title: String) = setupToolbar(toolbar, needsUpButton, title)
}

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private lateinit var controller: ActivityController<GameActivity>
    private val activity get() = controller.get()
    private val grid get() = activity.findViewById<RecyclerView>(R.id.cardRecyclerView)!!
    private val image get() = activity.findViewById<ImageView>(R.id.guessFruitImageView)!!
    private val counter get() = activity.findViewById<TextView>(R.id.timerTextView)!!.text.toString()
    private val fruits get() = (grid.adapter as FruitsAdapter).fruits

    // The host's part: Robolectric starts no content provider, and its frames come as on a device.
    @Before
    fun launch() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // With frames paused, each frame waits 16 ms of looper time, so layout and posted draws
        // run only as idle advances the clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        // Lets the first layout pass run and the first image load start.
        idle(100)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // Waits for Picasso, which decodes on its own threads, to show one of the images; returns it.
    private fun shown(images: List<Int>): Int {
        // Each candidate is decoded once, and sameAs below compares pixels against these bitmaps.
        val decoded = images.map { BitmapFactory.decodeResource(activity.resources, it) }
        // Up to 40 tries, each waiting 50 ms of real time and 50 ms of looper time, or about two
        // seconds in all.
        repeat(40) {
            val bitmap = (image.drawable as? BitmapDrawable)?.bitmap
            val index = decoded.indexOfFirst { bitmap?.sameAs(it) == true }
            if (index >= 0) return images[index]
            Thread.sleep(50)
            idle(50)
        }
        throw AssertionError("none of the images is shown")
    }

    /**
     * single throws if two fruits share a hidden image.
     */
    private fun hiddenFruit() = shown(fruits.map { it.img_hide }).let { hide -> fruits.single { it.img_hide == hide } }

    private fun tap(position: Int): String {
        // The !! fails when the card has no laid-out holder.
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Returns the newest toast, which is an earlier one if this tap showed none.
        return ShadowToast.getTextOfLatestToast()
    }

    // Tries the cards until one is right, then lets the posted draw run; returns the card's position.
    private fun pickRight() = fruits.indices.first { tap(it) != WRONG }.also { idle(1000) }

    /**
     * A touch at the image's vertical centre, horizontally centred by default; x = -10 lies left
     * of the image.
     */
    private fun touch(action: Int, x: Float = image.width / 2f) =
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, image.height / 2f, 0))

    private fun assertNewRound() {
        idle(100)
        assertEquals(12, grid.childCount)
        // Cards 0 and 5 share a top, as do 6 and 11, and the second row is lower: two rows of six.
        val (first, last) = grid.getChildAt(0) to grid.getChildAt(11)
        assertEquals(first.top, grid.getChildAt(5).top)
        assertEquals(last.top, grid.getChildAt(6).top)
        assertTrue(last.top > first.top)
        // Each card takes half the grid's height.
        assertEquals(grid.height / 2, last.height)
        assertFalse(grid.isLayoutRequested)
        hiddenFruit()
        assertEquals("0/12", counter)
    }

    @Test
    fun launchShowsTheBoardAndARecreationStartsANewRound() {
        assertNewRound()
        // A right tap schedules the next hidden fruit a second later.
        assertEquals(RIGHT, tap(fruits.indexOf(hiddenFruit())))

        // Recreated within the second before the next hidden fruit is drawn.
        val state = Bundle()
        // Saving before the teardown matches the order a real recreation follows.
        controller.saveInstanceState(state).pause().stop().destroy()
        controller = Robolectric.buildActivity(GameActivity::class.java).setup(state)
        idle(1000)
        // Exactly one fragment shows the restored state skipped the second add.
        assertTrue(activity.supportFragmentManager.fragments.single() is GameFragment)
        assertNewRound()
    }

    @Test
    fun rightCardShowsTheFruitAndASecondLaterAnotherHiddenOne() {
        val fruit = hiddenFruit()
        assertEquals(RIGHT, tap(fruits.indexOf(fruit)))
        // Tapping the same card again leaves the count at 1/12, so a guessed card counts once.
        tap(fruits.indexOf(fruit))
        assertEquals("1/12", counter)
        assertTrue(fruit.isGuessed)
        shown(listOf(fruit.img))
        idle(1000)
        assertNotSame(fruit, hiddenFruit())
    }

    @Test
    fun wrongCardChangesNothing() {
        val fruit = hiddenFruit()
        // The first card that isn't the hidden one.
        assertEquals(WRONG, tap(fruits.indexOfFirst { it !== fruit }))
        idle(1000)
        assertEquals("0/12", counter)
        assertSame(fruit, hiddenFruit())
    }

    @Test
    fun roundEndsWhenEachOfTheTwelveIsGuessedOnce() {
        // Twelve right picks at twelve distinct positions: each card is right exactly once.
        assertEquals(12, List(12) { pickRight() }.toSet().size)
        assertEquals("Все отгадано", ShadowToast.getTextOfLatestToast())
        assertEquals("12/12", counter)
        assertEquals(View.INVISIBLE, grid.visibility)
        shown(listOf(R.drawable.retry))
    }

    @Test
    fun retryStartsANewRoundOnlyWhenReleasedOverTheImage() {
        repeat(12) { pickRight() }
        shown(listOf(R.drawable.retry))
        val retry = image.drawable
        touch(MotionEvent.ACTION_DOWN)
        // Pressing tints the retry image; cancelling clears the tint.
        assertNotNull(retry.colorFilter)
        touch(MotionEvent.ACTION_CANCEL)
        assertNull(retry.colorFilter)
        touch(MotionEvent.ACTION_DOWN)
        // Releasing left of the image starts no new round.
        touch(MotionEvent.ACTION_UP, x = -10f)
        assertEquals("12/12", counter)
        assertEquals(View.INVISIBLE, grid.visibility)

        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        // A release over the image clears the tint and resets every card.
        assertNull(retry.colorFilter)
        assertEquals(View.VISIBLE, grid.visibility)
        assertTrue(fruits.none { it.isGuessed })
        assertNewRound()
        // The retry handler is dropped: touching the hidden fruit starts nothing.
        pickRight()
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        // Still 1/12: the touch didn't reset the count.
        assertEquals("1/12", counter)
    }

    @Test
    fun setupToolbarMakesTheToolbarTheActionBar() {
        val fragment = ToolbarFragment()
        // commitNow creates the view, and with it the toolbar, before setup uses it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.setup(needsUpButton = false, title = "Фрукты")
        val bar = activity.supportActionBar!!
        assertEquals("Фрукты", fragment.toolbar.title)
        // The title is on the toolbar itself, so the action bar neither shows a title nor an up
        // button.
        assertEquals(0, bar.displayOptions and (ActionBar.DISPLAY_SHOW_TITLE or ActionBar.DISPLAY_HOME_AS_UP))
        assertNull(fragment.toolbar.navigationIcon)

        fragment.setup(needsUpButton = true, title = "Назад")
        assertEquals("Назад", fragment.toolbar.title)
        assertNotEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        assertNotNull(fragment.toolbar.navigationIcon)
        // baseActivity is the activity hosting the fragment.
        assertSame(activity, fragment.host)
    }
}
