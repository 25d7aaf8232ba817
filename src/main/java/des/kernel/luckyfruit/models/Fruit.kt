/*
 * Holds one card's id, three image values and guessed state.
 */
package des.kernel.luckyfruit.models

class Fruit(val id: Int, val img: Int, val imgButton: Int, val img_hide: Int) {
    var isGuessed = false
}
