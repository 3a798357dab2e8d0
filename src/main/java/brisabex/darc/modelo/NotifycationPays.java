package brisabex.darc.modelo;

import app.db.orm.DbTable;

/** A deposit notification as the platform lists it, kept in the NotifycationPays table. */
public class NotifycationPays extends DbTable {
    public long id;
    public String fechaNotificacion;
    public String fechaDeposito;
    public String Banco;
    public String Referencia;
    public String Informacion;
    public String estado;
    public double Monto;

    public NotifycationPays() {
        super(NotifycationPays.class);
        SetTableName("NotifycationPays");
        SetPrimaryKey("id");
    }
}
