package com.evdetor.controlrollapp3;

import com.google.gson.annotations.SerializedName;

public class CecoItem {
    @SerializedName("cli")
    public int cli;

    @SerializedName("suc")
    public int suc;

    @SerializedName("ins")
    public int ins;

    @SerializedName("codigo")
    public String codigo;

    @SerializedName("instalacion")
    public String instalacion;

    public static CecoItem CrearTodos() {
        CecoItem item = new CecoItem();
        item.codigo = "Todos";
        item.instalacion = "";
        return item;
    }

    public boolean EsTodos() {
        return cli == 0 && suc == 0 && ins == 0;
    }

    @Override
    public String toString() {
        String codeText = codigo == null ? "" : codigo.trim();
        String installText = instalacion == null ? "" : instalacion.trim();
        if (installText.isEmpty()) {
            return codeText;
        }
        return codeText + " - " + installText;
    }
}
