/*
 * Converts between a slash-separated layer script and a FilmStack, in both directions.
 * createFilmstack calls parseScript, which uses parseLayerDescription to fill materialNames
 * (ambient at 0, substrate last) and thicknesses (one per layer, shifted down by one index). It
 * then builds the stack from materials looked up in DbManager, reusing the ambient, substrate and
 * layers of the stored filmstack where the names match. A successful result replaces the stored
 * filmstack, which getDisplayString renders back as a script, so getDisplayString needs
 * setFilmstack or a successful createFilmstack first. Invalid layer descriptions and unknown layer
 * materials pop a dialog through Handler; these, and an unknown ambient or substrate, give null.
 */
package lordano.utils.parse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Class provides methods for parsing of scripts defining 
 * filmstacks
 * Layers are separated by "/" and described from the top (ambient)
 * down to the bottom (substrate).
 * Every layer is written as thickness[Angstroms] followed by material name,
 * the substrate is written as material name only.
 * Ambient can be given as "Ambient:material" in the first position;
 * if omitted it will be set by default to Void.mat
 * Example of such description is 
 * Ambient:Void.mat/30AlN/500SiO2/Si
 */
public class FilmstackScriptParser
{

    public FilmstackScriptParser()
    {
    }

    public void setFilmstack(FilmStack currentFilmStack)
    {
        filmstack = currentFilmStack;
    }

    /**
     * Writes the stack top-down: layer n-1 is next to the ambient and layer 0 next to the
     * substrate, which mirrors the order createFilmstack adds layers in.
     */
    public String getDisplayString()
    {
        int n = filmstack.getNumLayers();
        StringBuffer display = new StringBuffer();
        // The default ambient is left out, so the output can be parsed back into the same ambient.
        if(!filmstack.getAmbient().getName().equals("Void.mat"))
        {
            display.append("Ambient");
            display.append(":");
            display.append(filmstack.getAmbient().getName());
            display.append("/");
        }
        if(n != 0)
        {
            for(int i = n - 1; i >= 0; i--)
            {
                // The thickness is trimmed to the significant digits used for Angstroms, and the
                // material name follows it with no separator, as parseLayerDescription expects.
                display.append(UtilsLeo.trimDoubleToString(filmstack.getLayer(i).getThickness(), Thickness.getSignDigit(Thickness.ANGSTROM)));
                display.append(filmstack.getLayer(i).getMaterial().getName());
                display.append("/");
            }

        }
        display.append(filmstack.getSubstrate().getName());
        return display.toString();
    }

    /**
     * Create filmstack based on script input
     */
    public FilmStack createFilmstack(String layerScript)
    {
        FilmStack res = null;
        if(!parseScript(layerScript))
            return res;
        // The substrate is always the last name; for "Ambient:Void.mat/30AlN/500SiO2/Si" last is
        // 3.
        int last = materialNames.length - 1;
        try
        {
            // When the ambient and substrate names match the stored stack, the clone keeps those
            // objects and only its layers are rebuilt.
            if(filmstack != null && filmstack.getSubstrate().getName().equals(materialNames[last]) && filmstack.getAmbient().getName().equals(materialNames[0]))
            {
                res = (FilmStack)filmstack.clone();
                res.removeAllLayers();
            } else
            {
                Material substr = findMaterial(materialNames[last]);
                Material ambient = findMaterial(materialNames[0]);
                if(substr != null && ambient != null)
                    res = new FilmStack(ambient, substr);
            }
            // Exactly two names means ambient plus substrate, with no layers.
            if(res != null && materialNames.length > 2)
            {
                res.getNumLayers();
                // layers are added from the substrate upwards
                for(int indx = last - 1; indx > 0; indx--)
                {
                    // indx 2 (500SiO2) maps to layer 0 and indx 1 (30AlN) to layer 1, so layer 0
                    // sits on the substrate.
                    int layIndx = last - 1 - indx;
                    int layerIndx = findLayerIndex(materialNames[indx]);
                    // A layer whose material already sits at the same index is reused as the same
                    // object and is not cloned; one found at another index is cloned.
                    if(layIndx == layerIndx)
                        res.addLayer(filmstack.getLayer(layIndx));
                    else
                    if(layerIndx >= 0)
                        res.addLayer((Layer)filmstack.getLayer(layerIndx).clone());
                    else
                    {
                        Material layMat = findMaterial(materialNames[indx]);
                        if(layMat == null)
                        {
                            String msg[] = 
                            {
                                "Material: " + materialNames[indx] + " is NOT found", "Note that material names are case sensitive", "Please correct the script and try again"
                            };
                            Handler.instance().popMessage(msg, "No material found", "warning");
                            return null;
                        }
                        // thicknesses is shifted by one because position 0 holds the ambient,
                        // which has no thickness.
                        res.addLayer(new Homogen(layMat, thicknesses[indx - 1]));
                    }
                }
                // The thickness from the script always overwrites whatever the reused or cloned
                // layer had, once every material is found, so a null return changes no layer.
                for(int indx = last - 1; indx > 0; indx--)
                    res.getLayer(last - 1 - indx).setThickness(thicknesses[indx - 1]);
            }
        }
        catch(Exception e)
        {
            // The exception is only logged, and whatever res holds at this point is still stored
            // and returned.
            logger.error("Problem parsing filmstack script", e);
        }
        if(res != null)
            filmstack = res;
        return res;
    }

    /**
     * Parses given input string and find materials for 
     * all layers
     */
    private boolean parseScript(String script)
    {
        boolean res = true;
        int offAmbient = 0;
        int offSubstr = 0;
        // Removing all whitespace means "30 AlN" and "30AlN" parse the same.
        script = StringUtils.deleteWhitespace(script);
        if(script.indexOf("/") != -1)
        {
            // The tokens are taken from the top down, and the last one is the substrate.
            String names[] = StringUtils.split(script, "/");
            String ambient = null;
            int namesLen = names.length;
            if(names[0].indexOf("Ambient") >= 0)
            {
                // With no ":", indexOf gives -1, so the whole token, "Ambient" included, becomes
                // the ambient name.
                ambient = names[0].substring(names[0].indexOf(":") + 1);
                offAmbient++;
            } else
            {
                // The missing ambient token still takes slot 0, so namesLen grows by one and each
                // token's position shifts up by one through offSubstr.
                ambient = "Void.mat";
                offSubstr++;
                namesLen++;
            }
            materialNames = new String[namesLen];
            // Every position except the ambient and the substrate gets a thickness, e.g. 4 names
            // give 2 thicknesses.
            thicknesses = new double[namesLen - 2];
            materialNames[0] = ambient;
            // The loop covers each token after an explicit ambient; "30AlN/Si" puts names[0] at
            // position 1 and names[1] at position 2.
            int i = offAmbient;
            do
            {
                if(i >= namesLen - offSubstr)
                    break;
                if(!parseLayerDescription(names[i], i + offSubstr))
                    return false;
                i++;
            } while(true);
        } else
        {
            // A script without "/" is read as a bare substrate under the default ambient, and no
            // thicknesses are set.
            materialNames = new String[2];
            materialNames[0] = "Void.mat";
            materialNames[1] = script;
            thicknesses = null;
        }
        return res;
    }

    /**
     * gets material name and thickness for particular layer
     */
    private boolean parseLayerDescription(String layer, int position)
    {
        boolean res = true;
        layer.trim();
        int len = layer.length();
        StringBuffer mat = new StringBuffer();
        StringBuffer thick = new StringBuffer();
        boolean cont = true;
        char c;
        // Leading digits form the thickness, and a '.' or ',' joins it only after a digit. The
        // first other character starts the material name, and everything after it stays in the
        // name, so "500SiO2" splits into 500 and "SiO2".
        for(int i = 0; i < len; i++)
        {
            c = layer.charAt(i);
            if(cont)
                if(c == '.' && i + 1 < len && Character.isLetter(layer.charAt(i + 1)))
                    mat.append(c);
                else
                if(Character.isDigit(c) || (c == '.' || c == ',') && thick.length() != 0)
                    thick.append(c);
                else
                {
                    mat.append(c);
                    cont = false;
                }
            else
                mat.append(c);
        }

        // Every position except the substrate needs a thickness, the substrate takes none, and
        // every position needs a material name.
        if(position != materialNames.length - 1 && thick.length() == 0 || position == materialNames.length - 1 && thick.length() != 0 || mat.length() == 0)
        {
            String msg[] = 
            {
                "Following layer description is invalid", layer, "Every layer should include thickness(in Angstroms) and material name", "Substrate should include only material name", 
                "Please correct the script and try again"
            };
            Handler.instance().popMessage(msg, "Invalid input", "error");
            res = false;
        } else
        {
            materialNames[position] = mat.toString();
            // Only positions that passed the check above carry a thickness, and the substrate
            // never does.
            if(thick.length() != 0)
                thicknesses[position - 1] = UtilsLeo.stringToDouble(thick.toString());
        }
        return res;
    }

    /**
     * Returns null when the DbManager "Material" category has no item of that name.
     */
    private Material findMaterial(String name)
    {
        Material res = null;
        if(DbManager.instance().containsItem("Material", name))
            res = (Material)DbManager.instance().getItem("Material", name);
        return res;
    }

    /**
     * Returns the first layer of the stored stack whose material name matches, counted from the
     * substrate, or -1 when none matches or no stack is stored.
     */
    private int findLayerIndex(String matName)
    {
        int res = -1;
        if(filmstack != null)
        {
            int numLayers = filmstack.getNumLayers();
            if(numLayers > 0)
            {
                for(int i = 0; i < numLayers; i++)
                    if(filmstack.getLayer(i).getMaterial().getName().equals(matName))
                    {
                        res = i;
                        break;
                    }

            }
        }
        return res;
    }

    Category logger = Category.getInstance("lordano.utils.parse.FilmstackScriptParser");
    /**
     * Shared state: it is set by setFilmstack, replaced by each successful createFilmstack, and
     * read by getDisplayString and findLayerIndex.
     */
    FilmStack filmstack;
    /**
     * Filled by parseScript and read by createFilmstack, so each call overwrites the previous
     * script's names.
     */
    private String materialNames[];
    private double thicknesses[];
}
