/*
 * Holds a named receiver profile with connect and close command lists plus flags, and reads and
 * writes user profiles as plain text in instrument_profiles.dat. serialize and loadModels share
 * one line-based format: the name, the connect count, the connect lines, the close count and the
 * close lines, repeated for each profile. saveModels writes every non-default model in
 * InstrumentModels.models. loadModels returns only non-default profiles, so user profiles survive
 * a restart while built-ins are rebuilt in code.
 */
package app.gnss

import android.util.Log
import app.util.AppDirectories
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException

class InstrumentModel {

    var name: String
    /**
     * True marks a model built into code; saveModels skips such models.
     */
    val isDefault: Boolean
    val ntripRtkCompatible: Boolean
    val usesBLE: Boolean

    var connectCommands: ArrayList<String>
    var closeCommands: ArrayList<String>

    /**
     * Converts the arrays to lists and hands them to the list constructor.
     */
    constructor(name: String, connectCommands: Array<String>, closeCommands:Array<String>, isDefault: Boolean, ntripRtkCompatible: Boolean = false, usesBLE: Boolean = false) : this(name, ArrayList(connectCommands.toList()), ArrayList(closeCommands.toList()), isDefault, ntripRtkCompatible, usesBLE)

    /**
     * Copies each given list, so later changes to the caller's list do not reach the model; a null
     * list becomes an empty one.
     */
    constructor(name: String, connectCommands: ArrayList<String>?, closeCommands: ArrayList<String>?, isDefault: Boolean, ntripRtkCompatible: Boolean = false, usesBLE: Boolean = false) {
        this.name = name
        if (connectCommands != null) {
            this.connectCommands = ArrayList(connectCommands)
        }
        else {
            this.connectCommands = ArrayList<String>()
        }
        if (closeCommands != null) {
            this.closeCommands = ArrayList(closeCommands)
        }
        else {
            this.closeCommands = ArrayList<String>()
        }
        this.isDefault = isDefault
        this.ntripRtkCompatible = ntripRtkCompatible
        this.usesBLE = usesBLE
    }

    companion object ModelStore {
        val profileFile = File(AppDirectories.conditionUpdateDirectory, "instrument_profiles.dat")

        // Each profile: name, connect command count, connect commands, close command count, close commands
        fun loadModels(): ArrayList<InstrumentModel> {
            var models = ArrayList<InstrumentModel>()

            // A missing file is created empty and yields no models; if creating it fails, the
            // error is only logged.
            if (!profileFile.exists()) {
                try {
                    profileFile.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return models
            }

            val builder = StringBuilder()
            // A read failure is logged, and parsing goes on with whatever lines were already
            // collected.
            try {
                val reader = BufferedReader(
                        FileReader(profileFile)
                )

                var line: String? = reader.readLine()
                while (line != null) {
                    builder.append(line)
                    builder.append('\n')
                    line = reader.readLine()
                }
                reader.close()

            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            // Trimming drops leading and trailing whitespace and control characters, and
            // dropLastWhile removes trailing empty entries. An empty file therefore gives an empty
            // array and no profiles. Lines split on \r\n, \n or \r.
            val str = builder.toString().trim { it <= ' ' }.split("\\r\\n|\\n|\\r".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

            var idx = 0
            // If the lines run out partway through a profile, parsing stops and keeps the profiles
            // finished so far. A count line that is not an integer discards them all.
            try {
                // Example: the lines X, 1, a, 0 give one profile named X with connect command a
                // and no close commands, and leave idx at 4.
                while (idx < str.size) {
                    val name = str[idx]
                    ++idx

                    val connCommands = ArrayList<String>()
                    val closeCommands = ArrayList<String>()

                    val nConn = Integer.parseInt(str[idx])
                    ++idx

                    for (i in 0 until nConn) {
                        connCommands.add(str[idx])
                        ++idx

                    }

                    val nClose = Integer.parseInt(str[idx])
                    ++idx

                    for (i in 0 until nClose) {
                        closeCommands.add(str[idx])
                        ++idx
                    }

                    models.add(InstrumentModel(name, connCommands, closeCommands, false))

                }
            }
            catch (ex: ArrayIndexOutOfBoundsException) {}
            catch (ex: NumberFormatException) {
                // Clears even the profiles parsed before the bad count.
                models.clear()
            }
            return models
        }

        fun saveModels() {
            try {
                // Opening the stream truncates the file, so afterwards it holds only the profiles
                // written in this pass.
                val os = FileOutputStream(profileFile)

                for (model in InstrumentModels.models) {
                    // Loaded profiles are non-default, so every profile that loadModels read is
                    // written back.
                    if (!model.isDefault) {
                        val profile = model.serialize().toByteArray()
                        os.write(profile)
                    }
                }
                os.close()
            } catch (e: IOException) {
                Log.e("Exception", "File write failed: $e")
            }
        }
    }

    /**
     * Puts each item on its own line and ends with a newline, so profiles written one after
     * another parse back in order. A model named X with connect list [a] and no close commands
     * gives X, 1, a, 0.
     */
    fun serialize(): String {
        var str = ""
        str += name + "\n"
        str += connectCommands.size.toString() + "\n"
        for (s in connectCommands) {
            str += s + "\n"
        }
        str += closeCommands.size.toString() + "\n"
        for (s in closeCommands) {
            str += s + "\n"
        }

        return str
    }

    /**
     * Returns the bare name, so the model appears as its name wherever it is turned into text.
     */
    override fun toString(): String {
        return name
    }
}
