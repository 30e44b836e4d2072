/*
 * Scans the Long words of source.c.a as groups of eight control bytes and yields every entry of
 * source.c.b whose byte marks a slot as occupied, writing that slot's index to holder.d before
 * each yield.
 */
package unnamed

class MapEntryLoop(
    private val source: y90,
    private val holder: dr
) {

    suspend fun SequenceScope<Any?>.run() {

        val controlWords = source.c.a
        val lastFullBlockIndex = controlWords.size - 2
        if (lastFullBlockIndex < 0) return

        var blockIndex = 0
        while (true) {
            var controlWord = controlWords[blockIndex]
            // Блок пропускается, если в нём нет ни одного занятого слота
            if (controlWord.inv() shl 7 and controlWord and -9187201950435737472L != -9187201950435737472L) {
                // Gives 8 for every block except the last scanned one, which gets 7, and the loop
                // ends there.
                val entryInBlockCount = 8 - (blockIndex - lastFullBlockIndex).inv().ushr(31)

                for (i in 0..<entryInBlockCount) {
                    // Младший байт меньше 0x80 означает занятый слот
                    if (controlWord and 255 < 128) {
                        // For example, block 2 and slot 3 give index 19.
                        val index = (blockIndex shl 3) + i
                        holder.d = index
                        yield(source.c.b[index])
                    }
                    controlWord = controlWord shr 8
                }

                if (entryInBlockCount != 8) return
            }
            if (blockIndex == lastFullBlockIndex) return
            blockIndex++
        }
    }
}
