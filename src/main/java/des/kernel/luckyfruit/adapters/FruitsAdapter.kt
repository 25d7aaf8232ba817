/*
 * Shows the fruit cards of a grid as image buttons and reports taps to its owner by position. The
 * owner swaps in a whole list through fruits, which redraws every card. Each inflated card sizes
 * its height from the parent, and each bind loads the fruit's button image and wires its tap to
 * onClickFruit.
 */
package des.kernel.luckyfruit.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import des.kernel.luckyfruit.R
import des.kernel.luckyfruit.models.Fruit
import kotlinx.android.synthetic.main.layout_list_card_item.view.*

class FruitsAdapter(
    var onClickFruit: (position: Int) -> Unit
) : RecyclerView.Adapter<FruitsAdapter.ViewHolder>() {
    // Only assigning a new list triggers the redraw; changing items inside the current list does
    // not call this setter.
    var fruits = mutableListOf<Fruit>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_list_card_item,
                parent,
                false
            ).apply {
                // Requests one more layout pass after the card's first global layout.
                viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                            requestLayout()
                        }
                    })
                // Each card takes half of the parent's height
                addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    layoutParams.height = parent.height/2
                    requestLayout()
                }
            }
        )
    }

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.apply {
            Picasso.get().load(fruits[position].imgButton).into(imageView)
            imageView.setImageResource(fruits[position].imgButton)
            imageView.setOnClickListener {
                // The position is fixed when the card is bound and indexes the owner's fruits
                // list.
                onClickFruit.invoke(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return fruits.size
    }
}
