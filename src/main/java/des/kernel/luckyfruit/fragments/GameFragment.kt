/*
 * Runs a guessing round over twelve fruit cards: a hidden fruit is shown, and the player taps the
 * matching card in a six-column grid. Taps come back from FruitsAdapter into onClickShowCard,
 * which reveals the fruit and counts it. After a one-second pause it draws another fruit not yet
 * guessed. The adapter's list is a copy of listFruits holding the same Fruit objects, so isGuessed
 * flags set through one are seen through the other. When all twelve are guessed the grid is hidden
 * and the picture turns into a retry button that calls startGame again.
 */
package des.kernel.luckyfruit.fragments

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.squareup.picasso.Picasso
import des.kernel.luckyfruit.R
import des.kernel.luckyfruit.adapters.FruitsAdapter
import des.kernel.luckyfruit.base.BaseFragment
import des.kernel.luckyfruit.models.Fruit
import kotlinx.android.synthetic.main.fragment_game.view.*

class GameFragment() : BaseFragment() {
    private lateinit var guessFruit: Fruit
    // Guesses needed to end a round; it equals the twelve entries of listFruits, so a round ends
    // only when every fruit has been guessed once.
    private var count: Int = 12
    // The fruits guessed in this round; the pick that brings it to count ends the round.
    private var guessedCount = 0
    // Bounds of the retry image in its parent's coordinates, captured on press and checked on
    // release.
    private var rect: Rect = Rect()

    private var listFruits = arrayListOf(
        Fruit(0, R.drawable.ananas, R.drawable.ananas_button, R.drawable.ananas_hide),
        Fruit(1, R.drawable.vinograd, R.drawable.vinograd_button, R.drawable.vinograd_hide),
        Fruit(2, R.drawable.apple, R.drawable.apple_button, R.drawable.apple_hide),
        Fruit(3, R.drawable.strawberry, R.drawable.strawberry_button, R.drawable.strawberry_hide),
        Fruit(4, R.drawable.granat, R.drawable.granad_button, R.drawable.granat_hide),
        Fruit(5, R.drawable.vishnya, R.drawable.cherry_button, R.drawable.vishnya_hide),
        Fruit(6, R.drawable.banan, R.drawable.banana_button, R.drawable.banana_hide),
        Fruit(7, R.drawable.spear, R.drawable.pear_button, R.drawable.spear_hide),
        Fruit(8, R.drawable.lemon, R.drawable.lemon_button, R.drawable.lemon_hide),
        Fruit(9, R.drawable.malina, R.drawable.malina_button, R.drawable.malina_hide),
        Fruit(10, R.drawable.mango, R.drawable.mango_button, R.drawable.mango_hide),
        Fruit(11, R.drawable.sliva, R.drawable.sliva_button, R.drawable.sliva_hide)
    )

    private val fruitsAdapter by lazy {
        FruitsAdapter { onClickShowCard(it) }
    }

    companion object {
        fun newInstance(): GameFragment {
            return GameFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_game, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Six columns put the twelve cards into two rows, matching the half-height cards the
        // adapter sets.
        val manager = GridLayoutManager(context, 6)

        requireView().cardRecyclerView.run {
            layoutManager = manager
            adapter = fruitsAdapter
        }

        fruitsAdapter.apply {
            fruits = listFruits.toMutableList()
            notifyDataSetChanged()
        }

        startGame()
    }

    private fun startGame() {
        // Resets the round: clears every flag, restores the grid hidden by the previous win and
        // drops the retry touch handler so the picture is no longer a button.
        guessedCount = 0
        requireView().cardRecyclerView.visibility = View.VISIBLE
        fruitsAdapter.fruits.forEach { it.isGuessed = false }

        // Picks one fruit at random from the full list.
        guessFruit = listFruits.shuffled().take(1)[0]

        Picasso.get().load(guessFruit.img_hide).into(requireView().guessFruitImageView)
        requireView().guessFruitImageView.setOnTouchListener(null)
        requireView().timerTextView.text = "$guessedCount/$count"
    }

    @SuppressLint("ResourceType", "ClickableViewAccessibility")
    fun onClickShowCard(position: Int) {
        val card = fruitsAdapter.fruits[position].imgButton
        // Image resources are unique per fruit, so equal images mean the right card; once guessed,
        // it no longer counts while the next fruit is drawn.
        if (card == guessFruit.imgButton && !guessFruit.isGuessed) {
            // Shows the full, uncovered picture of the fruit in place of the hidden one.
            Picasso.get().load(guessFruit.img).into(requireView().guessFruitImageView)
            guessedCount++
            requireView().timerTextView.text = "$guessedCount/$count"
            // Flags the same object as guessFruit, which the while loop below relies on.
            fruitsAdapter.fruits[position].isGuessed = true
            if (guessedCount == count) {
                Toast.makeText(
                    context, "Все отгадано", Toast.LENGTH_SHORT
                ).show()
                Picasso.get().load(R.drawable.retry)
                    .into(requireView().guessFruitImageView)

                // The retry image is darkened while pressed and restarts the game when released over it
                requireView().guessFruitImageView.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            val view = v as ImageView
                            view.drawable.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                            view.invalidate()

                            rect = Rect(v.left, v.top, v.right, v.bottom)
                        }
                        MotionEvent.ACTION_UP -> {
                            val view = v as ImageView
                            view.drawable.clearColorFilter()
                            view.invalidate()
                            // Adds the view's offset to the touch point so both are in parent
                            // coordinates; with the view at left 100 and 200 wide, a release at x
                            // 30 gives 130, inside 100 to 300, and restarts.
                            if (rect.contains(
                                    view.left + event.x.toInt(),
                                    view.top + event.y.toInt()
                                )
                            ) {
                                startGame()
                            }

                        }
                        MotionEvent.ACTION_CANCEL -> {
                            val view = v as ImageView
                            view.drawable.clearColorFilter()
                            view.invalidate()
                        }
                    }
                    // Consuming every event keeps the press gesture here so the release reaches
                    // this listener.
                    return@setOnTouchListener true

                }
                // INVISIBLE keeps the grid's space so the layout does not shift until startGame
                // shows it again.
                requireView().cardRecyclerView.visibility = View.INVISIBLE
            } else {
                Toast.makeText(
                    context, "Отгадали!", Toast.LENGTH_SHORT
                ).show()
                // The second's delay leaves the revealed fruit on screen before the next hidden
                // one replaces it.
                Handler().postDelayed({
                    // Nothing to draw into once the screen was left during the second.
                    if (view == null) return@postDelayed
                    // Always ends: in this branch at most 11 of the 12 fruits are flagged as
                    // guessed.
                    while (guessFruit.isGuessed) {
                        guessFruit = listFruits.shuffled().take(1)[0]
                    }
                    Picasso.get().load(guessFruit.img_hide)
                        .into(requireView().guessFruitImageView)
                }, 1000L)
            }
        } else Toast.makeText(
            context, "Не отгадали, попробуйте ещё раз", Toast.LENGTH_SHORT
        ).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().cardRecyclerView.adapter = null
        // Clears only the adapter's copy; listFruits and its Fruit objects remain for the next
        // onViewCreated.
        fruitsAdapter.fruits.clear()
    }
}
