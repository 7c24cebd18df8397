/*
 * Builds ffmpeg argument lists for trimming, cropping and re-timing a clip, reversing it, and
 * burning doodle bitmaps, GIFs or text bitmaps onto an edited video. Each builder returns a new
 * list that starts with "-i" and the main input, then adds extra inputs, a filter graph, the
 * shared options from getEncodeOptions and, last of all, the output path. The trim builder changes
 * the model's sizes before buildCropFilter reads them, and buildCropFilter appends whatever
 * buildScaleFilter returns. createTempFilePath names a cache-directory mp4 after the current
 * millisecond.
 */
package com.belrivan.media

import android.content.Context
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.model.VoomieMakeModel
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The trim chooses one of three audio branches: muted clips with audio drop it with -an, clips
 * whose audio is kept send it through atempo at audioFactor, and silent clips use "-c:a copy".
 * Start and end times are multiplied by videoFactor, the same factor that setpts uses in the crop
 * filter.
 */
fun buildTrimCommand(voomieModel: VoomieMakeModel):List<String>{

    // Odd container and crop sizes are rounded down to even, e.g. 721 becomes 720, since H.264
    // with 4:2:0 chroma needs even dimensions. This changes the model itself.
    if(voomieModel.containerWidth%2 == 1) voomieModel.containerWidth -= 1
    if(voomieModel.containerHeight%2 == 1) voomieModel.containerHeight -= 1
    if(voomieModel.voomieWidth%2 == 1) voomieModel.voomieWidth -= 1
    if(voomieModel.voomieHeight%2 == 1) voomieModel.voomieHeight -= 1

    val commandList = mutableListOf<String>()
    val speed = voomieModel.speed
    commandList.add("-i")
    commandList.add(voomieModel.path)
    commandList.addAll(listOf("-bsf:a","aac_adtstoasc"))
    commandList.addAll(listOf("-bsf:v","h264_mp4toannexb"))
    // Because this comes after -i, it sets a 24 fps rate on the output rather than the input.
    commandList.add("-r")
    commandList.add("24")
    commandList.add("-ss")
    // For example, startInSec 2 with a videoFactor of 0.5 gives 1.0 second, which is written as
    // 00:00:01.000.
    commandList.add(formatTimestamp(voomieModel.startInSec * speed.videoFactor))
    commandList.add("-to")
    commandList.add(formatTimestamp(voomieModel.endInSec * speed.videoFactor))

    if( voomieModel.isMute && voomieModel.hasAudio ){
        commandList.add("-filter:v")
        commandList.add(buildCropFilter(voomieModel))
        commandList.addAll(getEncodeOptions())
        commandList.add("-an")
    }else if( voomieModel.hasAudio ){
        commandList.add("-strict")
        commandList.add("2")
        commandList.add("-filter_complex")
        commandList.add("[0:v]${buildCropFilter(voomieModel)}[v];[0:a]atempo=${speed.audioFactor}[a]")

        commandList.addAll(getEncodeOptions())
        commandList.add("-map")
        commandList.add("[v]")
        commandList.add("-map")
        commandList.add("[a]")
    }else{

        commandList.add("-filter:v")
        commandList.add(buildCropFilter(voomieModel))

        commandList.addAll(getEncodeOptions())

        commandList.add("-c:a")
        commandList.add("copy")
    }
    // This follows the filter and encoder options and must come before the output path, which
    // ffmpeg reads as the last argument.
    commandList.add("-vcodec")
    commandList.add("h264")
    commandList.add(voomieModel.voomiePath)
    return commandList
}

/**
 * Reverses the whole clip from path into voomiePath, with no trimming, cropping or speed change.
 * Audio is reversed and mapped only when the clip has audio and is not muted; otherwise only [v]
 * is mapped, so the output has no audio stream.
 */
fun buildReverseCommand(voomieModel: VoomieMakeModel):List<String>{

    val commandList = mutableListOf<String>()
    commandList.add("-i")
    commandList.add(voomieModel.path)

    commandList.add("-filter_complex")
    if( voomieModel.isMute.not() && voomieModel.hasAudio ){
        commandList.add("[0:v]reverse[v];[0:a]areverse[a]")
        commandList.addAll(getEncodeOptions())
        commandList.add("-map")
        commandList.add("[v]")
        commandList.add("-map")
        commandList.add("[a]")
    }else{
        commandList.add("[0:v]reverse[v]")
        commandList.addAll(getEncodeOptions())
        commandList.add("-map")
        commandList.add("[v]")
    }

    commandList.add(voomieModel.voomiePath)
    return commandList
}

/**
 * Input 0 is the clip at voomieMakeModelPath, and each doodle bitmap follows in doodle order.
 * Every bitmap is scaled, rotated and overlaid in a chain, and the last overlay's output is
 * mapped. For example, two doodles give
 * [outv0][outv1]overlay→[outo0];[outo0][outv2]overlay→[outo1], and [outo1] is mapped.
 */
fun buildOverlayCommand(voomieEditorModel: VoomieEditorModel):List<String>{

    val commandList = mutableListOf<String>()
    commandList.add("-i")
    commandList.add(voomieEditorModel.voomieMakeModelPath!!)

    voomieEditorModel.doodles.forEach {
        it.doodleBitmapFilePath?.run {
            if( this.isNotBlank() ) {
                commandList.add("-i")
                commandList.add(this)
            }
        }
    }

    commandList.add("-filter_complex")

    val filterStringBuilder = StringBuilder()
    // Scaling to iw:ih keeps the base size. The step only gives the base video the label outv0, so
    // the overlay chain can start from a named pad.
    filterStringBuilder.append("[0:v]scale=iw:ih[outv0];")

    voomieEditorModel.doodles.forEachIndexed { index, doodle ->
        val inputIndex = index + 1
        filterStringBuilder.append("[$inputIndex:0]")

        // Degrees are converted to radians, so 90 becomes about 1.5708.
        val rotateRadian = (doodle.angle * Math.PI)/180
        filterStringBuilder.append("scale=")
        filterStringBuilder.append(doodle.width)
        filterStringBuilder.append(":")
        filterStringBuilder.append("${doodle.height},")

        filterStringBuilder.append("rotate=$rotateRadian")
        filterStringBuilder.append(":c=none")
        filterStringBuilder.append(":ow=")
        // rotw/roth enlarge the output frame so the rotated bitmap is not clipped, and c=none
        // fills the new corners with transparency.
        filterStringBuilder.append("rotw($rotateRadian)")
        filterStringBuilder.append(":oh=")
        filterStringBuilder.append("roth($rotateRadian)")

        filterStringBuilder.append("[outv$inputIndex];")
    }

    filterStringBuilder.append("[outv0]")

    voomieEditorModel.doodles.forEachIndexed { index, doodle ->
        val inputIndex = index + 1
        // The first overlay reads the base [outv0] appended just before this loop; each later
        // overlay reads the previous result [outo(index-1)].
        if( index == 0 ) filterStringBuilder.append("[outv$inputIndex]") else {
            filterStringBuilder.append("[outo${index-1}]")
            filterStringBuilder.append("[outv$inputIndex]")
        }

        filterStringBuilder.append("overlay=")
        filterStringBuilder.append("x=")
        filterStringBuilder.append(doodle.xPos)
        filterStringBuilder.append(":y=")
        filterStringBuilder.append(doodle.yPos)
        // The doodle is shown only while the stream time t, in seconds, lies between startTime and
        // endTime.
        filterStringBuilder.append(":enable='between(t,${doodle.startTime},${doodle.endTime})'")
        // shortest=0 keeps the overlay going after the shorter of its two inputs ends.
        filterStringBuilder.append(":shortest=0[outo$index]")

        // Semicolons separate the chains, and none is placed after the last one.
        if( index != voomieEditorModel.doodles.lastIndex ) filterStringBuilder.append(";")
    }

    commandList.add(filterStringBuilder.toString())

    commandList.add("-map")
    commandList.add("[outo${voomieEditorModel.doodles.size - 1}]")
    commandList.add("-map")
    // The trailing ? makes the audio map optional, so a clip without audio still encodes.
    commandList.add("0:a?")

    commandList.addAll(getEncodeOptions())
    commandList.add(voomieEditorModel.editedVoomiePath!!)

    return commandList
}


/**
 * Works like buildOverlayCommand, with GIF inputs in place of doodle bitmaps.
 */
fun buildGifCommand(voomieEditorModel: VoomieEditorModel):List<String>{

    val commandList = mutableListOf<String>()
    commandList.add("-i")
    commandList.add(voomieEditorModel.voomieMakeModelPath!!)

    // Gifs without a local copy get no input, so they are left out of the labels too.
    val gifs = voomieEditorModel.gifs.filter { !it.gifLocalPath.isNullOrBlank() }
    gifs.forEach {
        it.gifLocalPath?.run {
            if( this.isNotBlank() ) {
                // ignore_loop 0 makes the GIF demuxer follow the file's own loop setting instead
                // of playing the GIF only once.
                commandList.add("-ignore_loop")
                commandList.add("0")
                commandList.add("-i")
                commandList.add(this)
            }
        }
    }

    commandList.add("-filter_complex")

    val filterStringBuilder = StringBuilder()
    filterStringBuilder.append("[0:v]scale=iw:ih[outv0];")

    gifs.forEachIndexed { index, gif ->
        val inputIndex = index + 1
        filterStringBuilder.append("[$inputIndex:0]")

        val rotateRadian = (gif.angle * Math.PI)/180
        filterStringBuilder.append("scale=")
        filterStringBuilder.append(gif.width)
        filterStringBuilder.append(":")
        filterStringBuilder.append("${gif.height},")

        filterStringBuilder.append("rotate=$rotateRadian")
        filterStringBuilder.append(":c=none")
        filterStringBuilder.append(":ow=")
        filterStringBuilder.append("rotw($rotateRadian)")
        filterStringBuilder.append(":oh=")
        filterStringBuilder.append("roth($rotateRadian)")

        filterStringBuilder.append("[outv$inputIndex];")
    }

    filterStringBuilder.append("[outv0]")

    gifs.forEachIndexed { index, gif ->
        val inputIndex = index + 1
        if( index == 0 ) filterStringBuilder.append("[outv$inputIndex]") else {
            filterStringBuilder.append("[outo${index-1}]")
            filterStringBuilder.append("[outv$inputIndex]")
        }

        filterStringBuilder.append("overlay=")
        filterStringBuilder.append("x=")
        filterStringBuilder.append(gif.xPos)
        filterStringBuilder.append(":y=")
        filterStringBuilder.append(gif.yPos)
        filterStringBuilder.append(":enable='between(t,${gif.startTime},${gif.endTime})'")
        // Unlike the doodle overlay, shortest=1 ends each overlay when the shorter of its two
        // inputs ends.
        filterStringBuilder.append(":shortest=1[outo$index]")

        if( index != gifs.lastIndex ) filterStringBuilder.append(";")
    }

    commandList.add(filterStringBuilder.toString())

    commandList.add("-map")
    commandList.add("[outo${gifs.size - 1}]")
    commandList.add("-map")
    commandList.add("0:a?")

    commandList.addAll(getEncodeOptions())
    commandList.add(voomieEditorModel.editedVoomiePath!!)

    return commandList
}

/**
 * Each text bitmap becomes an extra input and is overlaid at 0,0 without scaling, visible only
 * between its start and end times. The labels go [0], then [v1], [v2] and so on. With two texts
 * this gives [0][1]overlay→[v1];[v1][2]overlay→[v2], and [v2] is mapped.
 */
fun buildTextCommand(voomieEditorModel: VoomieEditorModel):List<String>{

    val commandList = mutableListOf<String>()
    commandList.add("-i")
    commandList.add(voomieEditorModel.voomieMakeModelPath!!)

    voomieEditorModel.texts.forEach {
        commandList.add("-i")
        commandList.add(it.textBitmapFilePath)
    }

    val filterStringBuilder = StringBuilder()
    commandList.add("-filter_complex")

    voomieEditorModel.texts.forEachIndexed { index, textModel ->
        filterStringBuilder.append("[")
        if( index == 0 ) filterStringBuilder.append("0") else filterStringBuilder.append("v$index")
        filterStringBuilder.append("]")
        filterStringBuilder.append("[${index+1}]")

        filterStringBuilder.append("overlay=x=0:y=0")
        filterStringBuilder.append(":enable='between(t,${textModel.startTime},${textModel.endTime})'[v${index+1}]")

        if( index != voomieEditorModel.texts.lastIndex ) filterStringBuilder.append(";")
    }

    commandList.add(filterStringBuilder.toString())

    commandList.add("-map")
    commandList.add("[v${voomieEditorModel.texts.size}]")
    commandList.add("-map")
    commandList.add("0:a?")

    commandList.addAll(getEncodeOptions())
    commandList.add(voomieEditorModel.editedVoomiePath!!)

    return commandList
}

/**
 * Each call returns a fresh list of 5 encoder threads and the ultrafast x264 preset, trading file
 * size for encoding speed.
 */
private fun getEncodeOptions() = mutableListOf<String>().apply {

    add("-threads")
    add("5")

    add("-preset")
    add("ultrafast")
}

private fun buildCropFilter(voomieModel: VoomieMakeModel):String{
    // crop takes width:height:x:y. setpts multiplies timestamps by videoFactor, so a factor of 2
    // plays the clip at half speed and 0.5 plays it at double speed.
    return "crop=${voomieModel.voomieWidth}:${voomieModel.voomieHeight}:${voomieModel.startCropX}:${voomieModel.startCropY},setpts=${voomieModel.speed.videoFactor}*PTS${buildScaleFilter(voomieModel)}"
}

private fun buildScaleFilter(voomieModel: VoomieMakeModel):String{
    // A scale step is added only when the crop exceeds the container in either dimension. For
    // example, a 1080x1920 crop in a 720x1280 container gives ",scale=720:1280", while a 600x800
    // crop gives an empty string.
    return if( voomieModel.voomieWidth <=  voomieModel.containerWidth && voomieModel.voomieHeight <= voomieModel.containerHeight ){
        ""
    }else{
        ",scale=${voomieModel.containerWidth}:${voomieModel.containerHeight}"
    }
}

// Formats seconds as HH:MM:SS.mmm for ffmpeg's -ss / -to options
private fun formatTimestamp(timeSec:Float):String{
    // Each field is the total in its unit minus the part already counted in the next larger unit.
    // For example, 3725.5 s becomes 3725500 ms, which gives 500 ms, 5 s, 2 min and 1 h, written as
    // 01:02:05.500. toLong truncates anything below a millisecond.
    val timeInMillis = (timeSec*1000).toLong()
    val millis = timeInMillis - TimeUnit.MILLISECONDS.toSeconds(timeInMillis)*1000
    val seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis) - TimeUnit.MILLISECONDS.toMinutes(timeInMillis)*60
    val minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMillis) - TimeUnit.MILLISECONDS.toHours(timeInMillis)*60
    val hour = TimeUnit.MILLISECONDS.toHours(timeInMillis)
    return String.format("%02d:%02d:%02d.%03d",hour,minutes,seconds,millis)
}

/**
 * Two calls within the same millisecond return the same path.
 */
fun createTempFilePath(context: Context) = context.cacheDir.absolutePath + File.separator + "voomie" + System.currentTimeMillis()+".mp4"
