/*
 * Builds a fixed list of five products from string and drawable resources and shows them in the
 * given RecyclerView through an auto-fitting grid. Each bind sets an item's image, name and title
 * from the list. A tap passes the product's package name, read from resources, to
 * Utility.openAppInStore. All setup happens in the constructor, and the list lives on only in the
 * adapter's closure.
 */
package com.mellarix.collagemaker.others

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarix.collagemaker.R
import com.mellarix.collagemaker.others.data.Product
import com.mellarix.collagemaker.util.AutoFitGridLayoutManager
import com.mellarix.collagemaker.util.Utility

/**
 * Home's grid of the company's other apps; a tap opens the app's store page.
 */
class ProductList(recycler: RecyclerView) {

    /**
     * This is a plain holder, so binding looks up the child views each time.
     */
    private class ProductHolder(view: View) : RecyclerView.ViewHolder(view)

    init {
        val context = recycler.context
        /**
         * This local helper resolves the three strings once, here, through the recycler's context.
         */
        fun product(name: Int, title: Int, packageName: Int, imageId: Int) =
                Product(context.getString(name), context.getString(title), context.getString(packageName), imageId)
        val products = listOf(
                product(R.string.product_vimory_name, R.string.product_vimory_title, R.string.vimory_package, R.drawable.home_product_icon_vimory),
                product(R.string.product_grido_name, R.string.product_grido_title, R.string.grido_package, R.drawable.home_product_icon_grido),
                product(R.string.product_gif_maker_name, R.string.product_gif_maker_title, R.string.gif_maker_package, R.drawable.home_product_icon_gif_maker),
                product(R.string.product_slideshow_maker_name, R.string.product_slideshow_maker_title, R.string.slideshow_maker_package, R.drawable.home_product_icon_slideshow_maker),
                product(R.string.product_photo_editor_name, R.string.product_photo_editor_title, R.string.photo_editor_package, R.drawable.home_product_icon_photo_editor))

        /**
         * The sizes are converted from dp to pixels: 100 dp and 8 dp here, with 12 dp vertical
         * spacing set on the next line.
         */
        val layoutManager = AutoFitGridLayoutManager(context, Utility.convertDpToPixel(100f, context), Utility.convertDpToPixel(8f, context))
        layoutManager.setVerticalSpacing(Utility.convertDpToPixel(12f, context))
        recycler.layoutManager = layoutManager
        /**
         * The decoration comes from the same layout manager that holds the spacing set above.
         */
        recycler.addItemDecoration(layoutManager.gridSpacingRecyclerItemDecoration)
        recycler.adapter = object : RecyclerView.Adapter<ProductHolder>() {
            // The count is always five, the size of the fixed list.
            override fun getItemCount() = products.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    ProductHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_product_item, parent, false))

            override fun onBindViewHolder(holder: ProductHolder, position: Int) {
                val product = products[position]
                holder.itemView.findViewById<ImageView>(R.id.product_image).setImageResource(product.imageId)
                holder.itemView.findViewById<TextView>(R.id.product_name).text = product.name
                holder.itemView.findViewById<TextView>(R.id.product_title).text = product.title
                // The listener is set again on each bind, so a recycled holder opens the product
                // it now shows.
                holder.itemView.setOnClickListener { Utility.openAppInStore(it.context, product.packageName) }
            }
        }
    }
}
