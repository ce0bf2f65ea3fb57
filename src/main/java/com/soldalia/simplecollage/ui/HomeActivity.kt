/*
 * Builds the home screen: three large tiles that open the PDF-to-JPG screen or the editor in
 * collage or contact-sheet mode, a list of saved projects, and an update card. onCreate builds the
 * tiles once, choosing their direction from a boolean resource. Each onResume rechecks for an
 * update, then loads projects, cleans up working copies and reads thumbnails on the IO dispatcher
 * before rebuilding the list on the main thread. Removing a project calls onResume again, so the
 * list and update card refresh together.
 */
package com.soldalia.simplecollage.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.databinding.ActivityHomeBinding
import com.soldalia.simplecollage.model.Mode
import com.soldalia.simplecollage.model.Project
import com.soldalia.simplecollage.model.Projects
import com.soldalia.simplecollage.render.Pdfs
import com.soldalia.simplecollage.update.Release
import com.soldalia.simplecollage.update.Updater
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Home: three big choices. */
class HomeActivity : AppCompatActivity() {
    /**
     * Set in onCreate; every other method reads views through it, so none may run before onCreate.
     */
    private lateinit var b: ActivityHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        b = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(b.root)
        setUpInsets(this, b.root, b.bar.root, listOf(b.body), listOf(b.scroll))
        b.bar.toolbar.title = getString(R.string.app_name)
        b.bar.toolbar.subtitle = "What would you like to do?"

        // Read from resources so the value can differ by screen configuration; true places the
        // three tiles side by side, false stacks them.
        val horizontal = resources.getBoolean(R.bool.home_row)
        b.tiles.orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        // Tiles are appended to the container in call order, so these three calls fix the
        // on-screen order; each color is an ARGB hex literal converted to Int.
        tile(horizontal, R.drawable.ic_pdf, 0xFFD93025.toInt(), "PDF to JPG",
            "Turn PDF pages into pictures") { startActivity(Intent(this, PdfToJpgActivity::class.java)) }
        tile(horizontal, R.drawable.ic_collage, 0xFF1A73C8.toInt(), "Collage",
            "A few photos together on one page") { startActivity(EditorActivity.intent(this, Mode.COLLAGE)) }
        tile(horizontal, R.drawable.ic_contact_sheet, 0xFF2E7D32.toInt(), "Contact Sheet",
            "Many photos or PDF pages, laid out for you") { startActivity(EditorActivity.intent(this, Mode.CONTACT)) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so an update found while the user was elsewhere
        // still appears.
        checkForUpdate()
        lifecycleScope.launch {
            val recents = withContext(Dispatchers.IO) {
                val all = Projects.all(applicationContext)
                // Work removed here no longer needs its working copies.
                Pdfs.cleanUp(applicationContext, all.flatMap { it.photos.map { p -> p.uri } })
                // Only the first 30 projects get a card, and each thumbnail may be null, which
                // showRecent handles with a fallback icon.
                all.take(30).map { it to Projects.thumb(applicationContext, it.id) }
            }
            // lifecycleScope resumes on the main thread after withContext, so views are touched
            // only here and not inside the IO block.
            showRecent(recents)
        }
    }

    /** The newest update found so far, offered on the update card. */
    private var release: Release? = null

    /**
     * Checks for a newer version in the background and shows the update card
     * whenever one is known.
     */
    private fun checkForUpdate() {
        lifecycleScope.launch {
            // A null result keeps the earlier release, so once a card has been shown it stays
            // visible while this activity lives.
            release = withContext(Dispatchers.IO) { Updater.check(applicationContext) } ?: release
            val found = release
            b.updateCard.visibility = if (found == null) View.GONE else View.VISIBLE
            // The card is hidden first, so returning here leaves no stale text showing.
            if (found == null) return@launch
            b.updateTitle.text = "New version ${found.versionName} is ready"
            // Blank notes fall back to a default line, and the note about Recent work is always
            // appended.
            b.updateNotes.text =
                (found.notes.ifBlank { "Bug fixes and improvements." }) +
                "\n\nYour work in Recent work is kept."
            b.updateBtn.text = "Download update"
            // Replaced on each check so the button always refers to the release currently shown.
            b.updateBtn.setOnClickListener { update(found) }
        }
    }

    /** Opens the download of the new version in the system browser rather than installing it. */
    private fun update(r: Release) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Get version ${r.versionName}")
            .setMessage(
                "1.  Tap Download. The new version downloads in your browser.\n\n" +
                "2.  When it is done, tap Open (or tap the file in your downloads).\n\n" +
                "3.  If the phone asks, allow installing from this browser, tap Scan app, then Update.\n\n" +
                "Your Recent work is kept."
            )
            .setPositiveButton("Download") { _, _ ->
                try {
                    // ACTION_VIEW gives the URL to whatever app handles it; when none exists,
                    // startActivity throws, and the catch turns that into a message.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.apkUrl)))
                } catch (e: Throwable) {
                    toast(this, "No browser found to download the update")
                }
            }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * Rebuilds the list from scratch on every call; removeAllViews prevents repeated onResume
     * calls from stacking duplicate cards, and the heading hides when there are no items.
     */
    private fun showRecent(items: List<Pair<Project, Bitmap?>>) {
        b.recentTitle.isVisible = items.isNotEmpty()
        b.recentList.removeAllViews()
        val dp = this.dp
        // Built once per call and shared by every row; it shows the day, short month and 12-hour
        // time in the device locale.
        val dateFmt = SimpleDateFormat("d MMM, h:mm a", Locale.getDefault())
        for ((project, thumb) in items) {
            val card = MaterialCardView(this).apply {
                radius = 16f * dp; cardElevation = 1f * dp
                setCardBackgroundColor(Color.WHITE)
                isClickable = true; isFocusable = true
                // Passes the stored mode and id so the editor reopens that same project rather
                // than starting a new one.
                setOnClickListener { startActivity(EditorActivity.intent(this@HomeActivity, project.mode, project.id)) }
            }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                val pad = (10f * dp).toInt(); setPadding(pad, pad, (4f * dp).toInt(), pad)
            }
            row.addView(ImageView(this).apply {
                // Without a saved thumbnail, the icon for the project's mode is shown instead.
                if (thumb != null) setImageBitmap(thumb) else setImageResource(
                    if (project.mode == Mode.CONTACT) R.drawable.ic_contact_sheet else R.drawable.ic_collage
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(0xFFE4E8EE.toInt())
            }, LinearLayout.LayoutParams((72f * dp).toInt(), (96f * dp).toInt()))
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((16f * dp).toInt(), 0, 0, 0)
                addView(TextView(context).apply {
                    text = project.mode.title; textSize = 19f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                })
                addView(TextView(context).apply {
                    text = "${project.photos.size} photos · ${project.settings.paper.label}\n${dateFmt.format(Date(project.updated))}"
                    textSize = 16f; setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_delete)
                setColorFilter(ContextCompat.getColor(context, R.color.text_secondary))
                val pad = (14f * dp).toInt(); setPadding(pad, pad, pad, pad)
                contentDescription = "Delete"
                setBackgroundResource(android.R.drawable.list_selector_background)
                setOnClickListener { confirmDelete(project) }
            }, LinearLayout.LayoutParams((56f * dp).toInt(), (56f * dp).toInt()))
            card.addView(row)
            b.recentList.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { val m = (6f * dp).toInt(); setMargins(0, m, 0, m) })
        }
    }

    /**
     * Deletion runs on the main thread, and the direct onResume call reloads the list and reruns
     * the update check.
     */
    private fun confirmDelete(project: Project) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Remove from Recent work?")
            .setMessage("This ${project.mode.title.lowercase()} can no longer be opened and changed. " +
                "Pictures and PDFs you already saved stay on the phone, and your photos are not touched.")
            .setPositiveButton("Remove") { _, _ -> Projects.delete(this, project.id); onResume() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** One of the three big tiles. */
    private fun tile(
        horizontal: Boolean, iconRes: Int, color: Int, title: String, subtitle: String, onClick: () -> Unit,
    ) {
        val dp = this.dp
        val card = MaterialCardView(this).apply {
            radius = 24f * dp
            cardElevation = 3f * dp
            setCardBackgroundColor(Color.WHITE)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            contentDescription = title
        }
        val col = LinearLayout(this).apply {
            // The inner direction is opposite to the tile container's: side-by-side tiles put the
            // icon above the text, stacked tiles put it to the left.
            orientation = if (horizontal) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = if (horizontal) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
            val pad = (22f * dp).toInt(); setPadding(pad, pad, pad, pad)
        }
        // Circle diameter in dp: 120 for side-by-side tiles, 96 for stacked ones; the icon inside
        // is half of that, so 60 or 48, centered.
        val circle = ((if (horizontal) 120 else 96) * dp).toInt()
        col.addView(FrameLayout(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
            addView(ImageView(context).apply {
                setImageResource(iconRes)
                setColorFilter(Color.WHITE)
            }, FrameLayout.LayoutParams(circle / 2, circle / 2, Gravity.CENTER))
        }, LinearLayout.LayoutParams(circle, circle))

        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (horizontal) Gravity.CENTER_HORIZONTAL else Gravity.START
            // The gap goes left of the text when stacked (20 dp) and above it when side by side
            // (16 dp).
            setPadding(if (horizontal) 0 else (20f * dp).toInt(), if (horizontal) (16f * dp).toInt() else 0, 0, 0)
            addView(TextView(context).apply {
                text = title; textSize = 26f; setTypeface(typeface, Typeface.BOLD)
                gravity = if (horizontal) Gravity.CENTER else Gravity.START
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            })
            addView(TextView(context).apply {
                text = subtitle; textSize = 17f
                gravity = if (horizontal) Gravity.CENTER else Gravity.START
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            })
        }, if (horizontal) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The chevron is added only to stacked tiles, where the row has room for it to the right
        // of the text.
        if (!horizontal) col.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_chevron)
            setColorFilter(ContextCompat.getColor(context, R.color.text_secondary))
        }, LinearLayout.LayoutParams((32f * dp).toInt(), (32f * dp).toInt()))

        card.addView(col)
        val m = (10f * dp).toInt()
        // Side by side, each tile has width 0 and weight 1, so the three share the row equally
        // with margins on all sides; stacked, each fills the width with margins only above and
        // below.
        b.tiles.addView(card, if (horizontal) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(m, m, m, m) }
        else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, m, 0, m) })
    }
}
