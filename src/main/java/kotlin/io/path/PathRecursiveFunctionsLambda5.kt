package kotlin.io.path

import java.nio.file.Path
import java.util.ArrayList

// Captures the walk state and forwards each FileVisitorBuilder to walkWithBuilder.
internal fun walkWithBuilderAction(
    list: ArrayList<Path>,
    onEnter: Function3<*, *, *, *>,
    start: Path,
    source: Path,
    target: Path,
    onError: Function3<*, *, *, *>
): (FileVisitorBuilder) -> Any? = { builder ->
    walkWithBuilder(list, onEnter, start, source, target, onError, builder)
}
