/*
 * Draws a clip's title on one line, followed by a small tinted star when the clip is a favorite.
 */
package app.ui.savedclips

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.foldpair.app.R
import com.pritabex.app.data.db.SavedClip

@Composable
internal fun SavedClipTitleRow(clip: SavedClip) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A weight with fill set to false lets a long title shrink and end in an ellipsis so the
        // star keeps its room. A short title keeps its natural width, and the star sits right
        // after it.
        Text(
            text = clip.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        // The spacer and the star are both skipped for non-favorites, so no gap is left after the
        // title.
        if (clip.isFavorite) {
            Spacer(Modifier.width(6.dp))
            Icon(
                Icons.Default.Star,
                contentDescription = stringResource(R.string.saved_favorite_desc),
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.tertiary
            )
        }
    }
}
